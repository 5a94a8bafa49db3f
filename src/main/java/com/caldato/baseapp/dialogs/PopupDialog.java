/*
 * Base class for full-screen popups. It turns the dialog window into a transparent, undimmed layer
 * filled by a colored backdrop, and centers in it the content view that a subclass returns from
 * getPreparedDialogView. Tapping the backdrop dismisses the dialog when it is cancelable.
 * setDialogPosition and setDialogPositionCenter use the root view, so they only work after
 * onCreateView; both subclasses call them from onActivityCreated. An optional listener hears each
 * dismissal.
 */
package com.caldato.baseapp.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.caldato.baseapp.R;

public abstract class PopupDialog extends DialogFragment {
    /**
     * Optional int color for the backdrop; when it is absent, or there are no arguments, the
     * dialog_background resource color is used.
     */
    public static final String ARG_BACKGROUND_COLOR = "ARG_BACKGROUND_COLOR";
            
    private RelativeLayout _rootView;
    
    private PopupWindow.OnDismissListener _listener;
    private int _backgroundColor;
    
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        _listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _backgroundColor = getArguments().getInt(ARG_BACKGROUND_COLOR, getResources().getColor(R.color.dialog_background));
        } else {
            _backgroundColor = getResources().getColor(R.color.dialog_background);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FILL gravity, together with the large minimum size set below, makes the backdrop cover
        // the whole window.
        getDialog().getWindow().setGravity(Gravity.FILL);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation);
        
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.setBackgroundColor(_backgroundColor);
        rootView.setGravity(Gravity.CENTER);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.setMinimumWidth(10000);
        rootView.setMinimumHeight(10000);
        // The subclass's view is the only child of the root, and the root's gravity decides where
        // it sits.
        rootView.addView(getPreparedDialogView(inflater));
        rootView.setClickable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backdrop taps close only cancelable dialogs.
                if (isCancelable()) {
                    PopupDialog.this.dismiss();
                }
            }
        });
        
        _rootView = rootView;
        
        return rootView;
    }
    
    protected abstract View getPreparedDialogView(LayoutInflater inflater);

    /**
     * Moves the content to the top and centers it horizontally; x and y become the root's left and
     * top padding in pixels.
     */
    protected void setDialogPosition(int x, int y) {
        _rootView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        _rootView.setPadding(x, y, 0, 0);
    }
    
    protected void setDialogPositionCenter() {
        // Restores the centered layout, with the padding cleared.
        _rootView.setGravity(Gravity.CENTER);
        _rootView.setPadding(0, 0, 0, 0);
    }
    
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The listener runs before the fragment's own dismissal handling.
        if (_listener != null) {
            _listener.onDismiss();
        }
        super.onDismiss(dialogInterface);
    }
}
