/*
 * Shows only RequestDialog's thanks message, with the content area set to a fixed height from
 * resources, and closes itself 2000 ms after its activity is created without making any request.
 */
package com.caldato.baseapp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldato.baseapp.R;

public class ThankYouDialog extends RequestDialog {
	@Override
	public View getPreparedDialogView(LayoutInflater inflater) {
		View dialogView = super.getPreparedDialogView(inflater);
		ViewGroup.LayoutParams params = _contentView.getLayoutParams();
		params.height = (int) getResources().getDimension(R.dimen.dialog_noconnection_height);
		_contentView.setLayoutParams(params);

		return dialogView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showOKResult();
		dismissAfter(2000);
	}
}
