/*
 * Base for popup dialogs that run an HTTP request and switch one content area among three views:
 * the content set with setContentView, a loader, and a thanks message. performRequest keeps the
 * request so that onPause can cancel it and onResume can run it again while the loader is still
 * visible. dismissAfter schedules an automatic close. onDismiss hides the keyboard and cancels
 * both the request and any pending close timer.
 */
package com.caldato.baseapp.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.caldato.baseapp.R;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DisplayUtil;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RequestDialog extends PopupDialog {

	protected FrameLayout _contentView;
	protected View _loaderView;
	protected View _thanksTextView;
	
	private BaseHTTPRequest _request;

	private Timer _closeTimer;
	
	protected void performRequest(BaseHTTPRequest request)
	{
		// Kept so the request can be cancelled on pause and executed again on resume while its
		// loader still shows, that is while it has not finished.
		_request = request;
		request.execute(getActivity());
	}
	
	@Override
	public View getPreparedDialogView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.popup_dialog, null);
		((ImageButton)view.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		_contentView = (FrameLayout)view.findViewById(R.id.content_view);
		_loaderView = view.findViewById(R.id.loader);
		_thanksTextView = view.findViewById(R.id.thanksText);
			
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	if (DisplayUtil.isTabletDevice(getActivity())) {
    		setDialogPositionCenter();
		} else {
			// Tablets get a centred dialog. Phones place it at x 0 and 30dp down, which is 60px at
			// density 2, with the cast truncating any fraction.
			setDialogPosition(0, (int)(30 * getActivity().getResources().getDisplayMetrics().density));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (_request!=null)
			_request.cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (_request!=null && _loaderView.getVisibility() == View.VISIBLE)
			_request.execute(getActivity());
	}
	
	/**
	 * The three show methods each make exactly one of the content, loader and thanks views
	 * visible. INVISIBLE keeps the others' layout space.
	 */
	protected void showLoader()
	{
		_contentView.setVisibility(View.INVISIBLE);
		_loaderView.setVisibility(View.VISIBLE);
		_thanksTextView.setVisibility(View.INVISIBLE);
	}
	
	protected void showOKResult()
	{
		_contentView.setVisibility(View.INVISIBLE);
		_loaderView.setVisibility(View.INVISIBLE);
		_thanksTextView.setVisibility(View.VISIBLE);
	}
	
	protected void showMainLayout()
	{
		_contentView.setVisibility(View.VISIBLE);
		_loaderView.setVisibility(View.INVISIBLE);
		_thanksTextView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Replaces whatever content was there before, so the area holds only the given view.
	 */
	protected void setContentView(View contentView)
	{
		_contentView.removeAllViews();
		_contentView.addView(contentView);
	}
	
	/**
	 * The timer is cancelled in onDismiss, so a close that is still pending does not fire after
	 * the dialog has gone.
	 */
	protected void dismissAfter(long miliseconds)
	{
		_closeTimer = new Timer();
		_closeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's background thread, so the dismissal is posted to the main
				// thread. It allows state loss, so firing after the state is saved does not throw.
				_contentView.post(new Runnable() {
					@Override
					public void run() {
						dismissAllowingStateLoss();
					}
				});
			}
		}, miliseconds);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The keyboard is hidden because a field in the content may still have focus when the
		// dialog closes.
		AppUtils.hideKeyboard(getActivity());
		
		if (_request!=null)
			_request.cancel();
		
		if (_closeTimer != null)
		{
			_closeTimer.cancel();
		}

		super.onDismiss(dialog);
	}
}
