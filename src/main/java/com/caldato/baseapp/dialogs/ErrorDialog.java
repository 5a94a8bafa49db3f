/*
 * Shows a title and an error message passed as fragment arguments. newInstance stores both
 * strings, and onCreate reads them back. getPreparedDialogView builds the view with two buttons
 * that each just dismiss. onActivityCreated positions the dialog and only then fills the texts
 * through updateInfo. That order matters, because updateInfo needs the view to exist. When the
 * message equals the unauthorized-error string, its "sign-up" word becomes a green link to the
 * sign-up screen.
 */
package com.caldato.baseapp.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.SignInActivity;
import com.caldato.baseapp.SignUpActivity;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.FontUtil;

public class ErrorDialog extends PopupDialog
{
	public static final String ARG_TITLE = "ARG_TITLE";
	public static final String ARG_ERROR = "ARG_ERROR";

	private String title;
	private String error;

	public static ErrorDialog newInstance(String title, String error)
	{
		ErrorDialog instance = new ErrorDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_ERROR, error);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments both fields stay null, and updateInfo leaves the layout's default
		// texts in place.
		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
			error = getArguments().getString(ARG_ERROR);
		}
	}

	@Override
	public View getPreparedDialogView(LayoutInflater mLayoutInflater)
	{
		View view = mLayoutInflater.inflate(R.layout.error_dialog, null);

		ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		Button okButton = (Button) view.findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		TextView message_title = (TextView) view.findViewById(R.id.message_title);
		message_title.setTypeface(FontUtil.getGeorgia());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The vertical offset is 60 dp in pixels, multiplied by 5 on tablets after truncation; at
		// density 2.0 that is 120 on a phone and 600 on a tablet.
		if (DisplayUtil.isTabletDevice(getActivity()))
			setDialogPosition(0, (int) (getActivity().getResources().getDisplayMetrics().density * 60) * 5);
		else
			setDialogPosition(0, (int) (getActivity().getResources().getDisplayMetrics().density * 60));

		updateInfo();
	}

	private void updateInfo()
	{
		// Returns without changes when no view has been created yet.
		if (getView() == null) return;
		TextView message_title = (TextView) getView().findViewById(R.id.message_title);
		if (title != null) {
			message_title.setText(title);
		}

		TextView message_text = (TextView) getView().findViewById(R.id.message_text);
		if (error != null) {
			// turn the "sign-up" word into a link to the sign-up screen
			if (error.equals(getString(R.string.err_unauthorized))) {
				// Both spans cover exactly the seven characters of the first "sign-up" in the
				// message.
				final int signUpIndex = error.indexOf("sign-up");
				final int signUpLength = "sign-up".length();
				SpannableString content = new SpannableString(error);
				content.setSpan(new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						// Any exception while navigating is swallowed, and because dismiss comes
						// after startActivityForResult, a failure leaves the dialog open.
						try {
							Intent intent = new Intent(getActivity(), SignUpActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							// Started through the activity, so the CODE_SIGN_IN_STATUS result
							// returns to the host activity rather than to this fragment.
							getActivity().startActivityForResult(intent, SignInActivity.CODE_SIGN_IN_STATUS);
							dismiss();
						} catch (Exception ignore) {}
					}
				}, signUpIndex, signUpIndex + signUpLength, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				int color = getResources().getColor(R.color.green);
				content.setSpan(new ForegroundColorSpan(color), signUpIndex, signUpIndex + signUpLength, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
				message_text.setMovementMethod(new LinkMovementMethod());
				message_text.setText(content);
			} else {
				message_text.setText(error);
			}
		}
	}
}
