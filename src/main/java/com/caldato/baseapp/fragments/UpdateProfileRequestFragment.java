/*
 * Sends a profile update with whichever fields the caller supplies and reports the returned
 * Profile or a failure to the hosting activity. newInstance writes only the fields that are
 * present into the arguments. getRequest reads every key back with Bundle defaults, so absent
 * fields arrive as null or 0. The response hooks call the UpdateProfileRequestListener declared
 * here, which onAttach requires the activity to implement.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.UpdateProfileRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.model.Profile;

public class UpdateProfileRequestFragment extends RequestFragment {
    private static final String ARG_USERNAME = "ARG_USERNAME";
    private static final String ARG_FIRST_NAME = "ARG_FIRST_NAME";
    private static final String ARG_LAST_NAME = "ARG_LAST_NAME";
    private static final String ARG_GENDER = "ARG_GENDER";
    private static final String ARG_VERSION = "ARG_VERSION";
    private static final String ARG_FACEBOOK_TOKEN = "ARG_FACEBOOK_TOKEN";
    private static final String ARG_ACTIVITY_LEVEL = "ARG_ACTIVITY_LEVEL";
    private static final String ARG_DATE_OF_BIRTH = "ARG_DATE_OF_BIRTH";
    private static final String ARG_WEIGHT_KG = "ARG_WEIGHT_KG";
    private static final String ARG_HEIGHT_CM = "ARG_HEIGHT_CM";
    private static final String ARG_TOKEN = "ARG_TOKEN";

    /**
     * Callbacks the hosting activity must implement; the failure argument is the service error,
     * the exception from a system error, or null when the response is not a Profile.
     */
    public interface UpdateProfileRequestListener {
        void onUpdateProfileSuccess(Profile profile);

        void onUpdateProfileFailure(Object error);
    }

    public static RequestFragment newInstance(String username, String firstName, String lastName,
                                              String gender, int version, String facebookToken, String activityLevel,
                                              String dateOfBirth, int weightKg, int heightCm, String accessToken, boolean showActivity) {
        UpdateProfileRequestFragment fragment = new UpdateProfileRequestFragment();
        Bundle args = new Bundle();
        if (username != null) {
            args.putString(ARG_USERNAME, username);
        }
        if (firstName != null) {
            args.putString(ARG_FIRST_NAME, firstName);
        }
        if (lastName != null) {
            args.putString(ARG_LAST_NAME, lastName);
        }
        if (gender != null) {
            args.putString(ARG_GENDER, gender);
        }
        if (facebookToken != null) {
            args.putString(ARG_FACEBOOK_TOKEN, facebookToken);
        }
        if (activityLevel != null) {
            args.putString(ARG_ACTIVITY_LEVEL, activityLevel);
        }
        if (dateOfBirth != null) {
            args.putString(ARG_DATE_OF_BIRTH, dateOfBirth);
        }
        // Non-positive measurements are dropped, and getInt on a missing key returns 0, so a
        // weight of -5 reaches UpdateProfileRequest as 0, the same as an omitted one.
        if (weightKg > 0) {
            args.putInt(ARG_WEIGHT_KG, weightKg);
        }
        if (heightCm > 0) {
            args.putInt(ARG_HEIGHT_CM, heightCm);
        }
        // Version and access token are stored unconditionally; a null token is kept under its key
        // and read back as null.
        args.putInt(ARG_VERSION, version);
        args.putString(ARG_TOKEN, accessToken);
        // Stored as the inverse of showActivity, so passing true stores false under this literal
        // key, which this class never reads itself.
        args.putBoolean("ARG_NO_DIALOG", !showActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof UpdateProfileRequestListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    @Override
    protected BaseHTTPRequest getRequest(Bundle args) {
        // The arguments are positional and several share a type, so their order must match the
        // UpdateProfileRequest constructor; swapping weightKg and heightCm here would still
        // compile but send each value in the other's place.
        return new UpdateProfileRequest(args.getString(ARG_USERNAME), args.getString(ARG_FIRST_NAME), args.getString(ARG_LAST_NAME),
                args.getString(ARG_GENDER), args.getInt(ARG_VERSION), args.getString(ARG_FACEBOOK_TOKEN), args.getString(ARG_ACTIVITY_LEVEL),
                args.getString(ARG_DATE_OF_BIRTH), args.getInt(ARG_WEIGHT_KG), args.getInt(ARG_HEIGHT_CM), args.getString(ARG_TOKEN));
    }

    @Override
    public void onServiceResponse(String name, HTTPServiceProxy proxy, Object response) {
        // instanceof is false for null, so an empty response also becomes a failure with a null
        // error.
        if (response instanceof Profile) {
            ((UpdateProfileRequestListener) getActivity()).onUpdateProfileSuccess((Profile) response);
        } else {
            ((UpdateProfileRequestListener) getActivity()).onUpdateProfileFailure(null);
        }
    }

    @Override
    protected void onError(String name, HTTPServiceProxy proxy, Object error) {
        ((UpdateProfileRequestListener) getActivity()).onUpdateProfileFailure(error);
    }

    @Override
    protected void onSystemError(String name, HTTPServiceProxy proxy, Exception e) {
        ((UpdateProfileRequestListener) getActivity()).onUpdateProfileFailure(e);
    }
}
