/*
 * Shows a message from a string resource in a centered, non-cancelable popup with close and OK
 * buttons. Each button dismisses the dialog and then tells an optional listener which one was
 * pressed. Create it through newInstance, because the view reads the message id from the
 * arguments.
 */
package com.caldato.baseapp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caldato.baseapp.R;

public class MessageDialog extends PopupDialog implements View.OnClickListener {
    public static final String ARG_MESSAGE = "ARG_MESSAGE";
    
    private OnClickListener mOnClickListener; 
            
    @Override
    public View getPreparedDialogView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_message, null);
        
        view.findViewById(R.id.close_btn).setOnClickListener(this);
        view.findViewById(R.id.btnOK).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.message_text)).setText(getArguments().getInt(ARG_MESSAGE));
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Not cancelable, so neither back nor a tap on PopupDialog's backdrop closes it; only the
        // buttons do. This runs after onCreateView, when the root view exists to be centered.
        setCancelable(false);
        setDialogPositionCenter();
    }
    
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
    
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.close_btn) {
            // Dismissal allows state loss, so the button still closes the dialog after state has
            // been saved; the listener hears of the click afterwards.
            dismissAllowingStateLoss();
            if (mOnClickListener != null) {
                mOnClickListener.onNegativeClick();
            }
        } else if (viewId == R.id.btnOK) {
            dismissAllowingStateLoss();
            if (mOnClickListener != null) {
                mOnClickListener.onPositiveClick();
            }
        }
    }

    public static MessageDialog newInstance(int messageId) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageId);
        dialog.setArguments(args);
        return dialog;
    }
    
    public interface OnClickListener {
        void onPositiveClick();
        void onNegativeClick();
    }
    
}
