/*
 * Edits the user name, prefilled from the profile in AppContext. Save passes the raw field text to
 * changeUserName. changeUserName closes the dialog when the text equals the stored name, and
 * otherwise sends an UpdateProfileRequest carrying only the new name, the profile version and the
 * token. A Profile returned on success replaces the stored one; any other payload is reported
 * through onError.
 */
package com.caldato.baseapp.dialogs.profileDialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * "Change Username" dialog
 */
public class ChangeUserNameDialog extends RequestDialog implements HTTPServiceProxyListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // perform super.onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get content view
        LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.change_username_dialog, null);

        // use Georgia font
        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());

        // set default user name
        final EditText etUserName = (EditText) view.findViewById(R.id.etUserName);
        // The prefilled value is also the baseline that changeUserName compares against.
        etUserName.setText(AppContext.getInstance().getProfile().getUserName());

        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed on as typed, without trimming, so surrounding spaces count as
                // a change.
                String userName = etUserName.getText().toString();

                changeUserName(userName);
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
     * Change user name
     *
     * @param userName
     *            the new user name
     */
    private void changeUserName(String userName) {
        // The comparison is exact and case-sensitive: stored "Bob" against typed "bob" sends a
        // request, while identical text just closes the dialog without any network call.
        boolean userNameSame = AppContext.getInstance().getProfile().getUserName().equals(userName);

        if (userNameSame) {
            dismiss();
        } else {
            // The user name is the only profile field filled. The name and gender slots are null,
            // the trailing arguments are null or 0, and the stored profile version goes with the
            // request.
            UpdateProfileRequest request = new UpdateProfileRequest(userName, null, null, null, AppContext.getInstance().getProfile().getVersion(),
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
     * The dialog closes first, even when the state is already saved, and then the payload decides
     * whether to store a Profile or report an error.
     */
    @Override
    public void onResponse(HTTPServiceProxy request, Object response) {
        // dismiss dialog
        dismissAllowingStateLoss();

        if (response instanceof Profile) {
            // save profile
            AppContext.getInstance().setProfile((Profile) response);
        } else {
            onError(request, response);
        }
    }

    /**
     * Failures leave the typed name in the field so Save can be pressed again.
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

        // The message comes from a String or an ErrorResponse; any other payload leaves it null.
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
