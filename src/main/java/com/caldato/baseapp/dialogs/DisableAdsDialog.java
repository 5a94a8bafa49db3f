/*
 * Shows a centered confirmation popup for turning ads off. Close and cancel only dismiss it, while
 * continue calls the host activity's onDisableAdButtonClicked and then dismisses. The host
 * activity must implement DisableAdsDialogListener, or the cast in onClick throws
 * ClassCastException.
 */
package com.caldato.baseapp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.caldato.baseapp.R;

public class DisableAdsDialog extends PopupDialog implements View.OnClickListener
{
	public static DisableAdsDialog newInstance()
	{
		DisableAdsDialog dialog = new DisableAdsDialog();

		return dialog;
	}

	public interface DisableAdsDialogListener
	{
		void onDisableAdButtonClicked();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Positioning waits until the activity exists, after the view has been prepared.
		setDialogPositionCenter();
	}

	@Override
	protected View getPreparedDialogView(LayoutInflater mLayoutInflater)
	{
		View view = mLayoutInflater.inflate(R.layout.dialog_disable_ads, null);

		view.findViewById(R.id.close_btn).setOnClickListener(this);
		view.findViewById(R.id.btnCancel).setOnClickListener(this);
		view.findViewById(R.id.btnContinue).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.close_btn:
		case R.id.btnCancel:
			dismiss();
			break;

		case R.id.btnContinue:
			((DisableAdsDialogListener) getActivity()).onDisableAdButtonClicked();
			dismiss();
			break;
		}
	}
}
