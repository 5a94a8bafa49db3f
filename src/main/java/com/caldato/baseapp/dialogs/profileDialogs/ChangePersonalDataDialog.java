/*
 * Edits the user's first name, last name and gender, prefilled from the profile held in
 * AppContext. The gender radio buttons are preselected by comparing the profile value, ignoring
 * case, with the male and female string resources, falling back to the unspecified option. Save
 * reads the fields and calls changePersonalData. changePersonalData closes the dialog when nothing
 * differs from the stored profile; otherwise it sends an UpdateProfileRequest with this dialog as
 * its listener. A Profile returned on success replaces the one in AppContext.
 */
package com.caldato.baseapp.dialogs.profileDialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.RequestDialog;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.UpdateProfileRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.utils.FontUtil;

import java.util.Locale;

public class ChangePersonalDataDialog extends RequestDialog implements HTTPServiceProxyListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // perform super.onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get content view
        final LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.change_personal_data_dialog, null);

        // use Georgia font
        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());

        // saved first and last name
        final EditText etFirstName = (EditText) view.findViewById(R.id.etFirstName);
        // The profile is read from AppContext on each use, so the fields show whatever profile is
        // stored when the dialog is built.
        etFirstName.setText(AppContext.getInstance().getProfile().getFirstName());
        final EditText etLastName = (EditText) view.findViewById(R.id.etLastName);
        etLastName.setText(AppContext.getInstance().getProfile().getLastName());

        // select gender
        if (getResources().getString(R.string.gender_male).equalsIgnoreCase(AppContext.getInstance().getProfile().getGender())) {
            ((RadioButton) view.findViewById(R.id.rbGenderMale)).setChecked(true);
        } else if (getResources().getString(R.string.gender_female).equalsIgnoreCase(AppContext.getInstance().getProfile().getGender())) {
            ((RadioButton) view.findViewById(R.id.rbGenderFemale)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.rbGenderUnspecified)).setChecked(true);
        }

        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout root is final so the click listener can look up the radio group and
                // the checked button at click time.
                RadioGroup rgGender = (RadioGroup) view.findViewById(R.id.rgGender);
                String firstName = etFirstName.getText().toString();
                String lastName = etLastName.getText().toString();
                // The value sent is the checked button's visible label, uppercased with the device
                // locale. For example, a label "Female" becomes "FEMALE".
                String gender = ((RadioButton) view.findViewById(rgGender.getCheckedRadioButtonId())).getText().toString().toUpperCase(Locale.getDefault());

                changePersonalData(firstName, lastName, gender);
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
    }

    /**
     * Change first name, last name and gender of the user
     *
     * @param firstName
     *            the first name of the user
     * @param lastName
     *            the last name of the user
     * @param gender
     *            the gender of the user
     */
    private void changePersonalData(String firstName, String lastName, String gender) {
        // Each field is compared case-sensitively with the stored profile. If the stored gender
        // were "female", the uppercased "FEMALE" would differ, and a request would be sent even
        // with no edits.
        boolean userDataSame = AppContext.getInstance().getProfile().getFirstName().equals(firstName)
                && AppContext.getInstance().getProfile().getLastName().equals(lastName)
                && AppContext.getInstance().getProfile().getGender().equals(gender);

        if (userDataSame) {
            dismiss();
        } else {
            // Only the names, the gender, the stored profile version and the token are filled. The
            // other arguments go as null or 0, exactly as given here.
            UpdateProfileRequest request = new UpdateProfileRequest(null, firstName, lastName, gender, AppContext.getInstance().getProfile().getVersion(),
                    null, null, null, 0, 0, AppContext.getInstance().getToken());
            request.setTaskListener(this);
            performRequest(request);
        }
    }

    @Override
    public void onStartService(HTTPServiceProxy request, boolean addToQueue) {
        // show loader
        showLoader();
    }

    @Override
    public void onInProgress(HTTPServiceProxy request) {
        // show loader
        showLoader();
    }

    /**
     * The dialog is closed before the payload is examined. dismissAllowingStateLoss lets the close
     * go through even if the activity has already saved its state.
     */
    @Override
    public void onResponse(HTTPServiceProxy request, Object response) {
        // dismiss dialog
        dismissAllowingStateLoss();

        // Only a Profile payload is stored. Anything else, including null, is passed to onError as
        // a failure.
        if (response instanceof Profile) {
            // save profile
            AppContext.getInstance().setProfile((Profile) response);
        } else {
            onError(request, response);
        }
    }

    /**
     * Connection failures keep the dialog open with the entered values, so the user can press Save
     * again.
     */
    @Override
    public void onSystemError(HTTPServiceProxy request, Exception e) {
        // show main layout
        showMainLayout();

        // show error dialog
        NoConnectionDialog dialog = new NoConnectionDialog();
        dialog.show(getFragmentManager(), "noConnectionDialog");
    }

    @Override
    public void onError(HTTPServiceProxy request, Object response) {
        // show main layout
        showMainLayout();

        // The message is taken from a String or an ErrorResponse; otherwise it stays null and the
        // error dialog shows no message.
        String message = null;
        if (response instanceof String) {
            message = (String) response;
        } else if (response instanceof ErrorResponse) {
            message = ((ErrorResponse) response).getMessage();
        }

        // show error dialog
        ErrorDialog.newInstance(null, message).show(getFragmentManager(), "errorDialog");
    }
}
