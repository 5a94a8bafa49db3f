/*
 * Asks the user to confirm account deactivation and, on confirmation, sends a
 * DeactivateAccountRequest carrying only the session token, with this dialog as its listener.
 * Start and progress callbacks show the loader. Success closes the dialog and logs the user out
 * through AppContext, while failures restore the main layout and open an error dialog. Cancel
 * closes the dialog without sending anything.
 */
package com.caldato.baseapp.dialogs.profileDialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.RequestDialog;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.DeactivateAccountRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.utils.FontUtil;

public class DeactivateAccountDialog extends RequestDialog implements HTTPServiceProxyListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // perform super.onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get content view
        LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.deactivate_dialog, null);

        // use Georgia font
        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
        ((TextView) view.findViewById(R.id.tvDeactivateInfo)).setTypeface(FontUtil.getGeorgia());

        Button btnDeactivate = (Button) view.findViewById(R.id.btnDeactivate);
        btnDeactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls the private no-argument performRequest below, which builds the
                // request and passes it to the inherited one-argument performRequest.
                performRequest();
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
     * Send the deactivate account request
     */
    private void performRequest() {
        // The session token is the only input the request needs.
        DeactivateAccountRequest request = new DeactivateAccountRequest(AppContext.getInstance().getToken());
        request.setTaskListener(this);
        performRequest(request);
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
     * The response payload is not examined, so any success both closes the dialog and logs the
     * user out, in that order.
     */
    @Override
    public void onResponse(HTTPServiceProxy request, Object response) {
        // dismiss dialog
        dismissAllowingStateLoss();

        // logout user
        AppContext.getInstance().logoutUser();
    }

    /**
     * The dialog stays open after a connection failure, so Deactivate can be pressed again.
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

        // The message is the String itself or the ErrorResponse's message; other payloads leave it
        // null.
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
