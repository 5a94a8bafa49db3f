/*
 * Shows a no-connection notice near the top of the screen as a PopupDialog, with a close button
 * and a title set in the Georgia typeface from FontUtil.
 */
package com.caldato.baseapp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.FontUtil;

public class NoConnectionDialog extends PopupDialog {
    
    @Override
    public View getPreparedDialogView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.no_connection_dialog, null);
        
        ImageButton closeBtn = (ImageButton)view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        TextView messageTitle = (TextView)view.findViewById(R.id.message_title);
        messageTitle.setTypeface(FontUtil.getGeorgia());
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The top offset is 60 dp converted to pixels and truncated on phones, and five times that
        // on tablets; at density 1.33, 60 × 1.33 = 79.8 truncates to 79 px, so a tablet gets 395
        // px. This is set here because the root view exists only after onCreateView.
        if (DisplayUtil.isTabletDevice(getActivity())) {
            setDialogPosition(0, (int)(60 * getActivity().getResources().getDisplayMetrics().density) * 5);
        } else {
            setDialogPosition(0, (int)(60 * getActivity().getResources().getDisplayMetrics().density));
        }
    }
}
