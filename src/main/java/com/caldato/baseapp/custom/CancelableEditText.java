/*
 * Autocomplete text field that reports three editing moments to one optional listener. Lifting a
 * finger on the field means editing started, an IME editor action means the input was accepted,
 * and a released back key seen before the keyboard means editing was canceled. Each hook calls the
 * listener before the platform behaviour, so the listener sees the text before the keyboard closes
 * or the action runs.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class CancelableEditText extends AutoCompleteTextView {

	private CancelableEditTextListener _listener;

	public CancelableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CancelableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CancelableEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP is matched, so one back press gives one cancel event rather than one each
		// for down and up.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP
				&& _listener != null)
		{
			_listener.onCancelableEditTextEditingCanceled();
		}
		
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public void onEditorAction(int actionCode) {
		if (_listener != null)
			_listener.onCancelableEditTextAccepted();
		
		super.onEditorAction(actionCode);
	}
	
	public void setListener (CancelableEditTextListener listener)
	{
		_listener = listener;
	}

	public interface CancelableEditTextListener
	{
		public void onCancelableEditTextAccepted ();
		
		public void onCancelableEditTextEditingCanceled ();

		public void onCancelableEditTextEditingStarted ();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This fires on every tap lift, so a listener can get several started calls during one
		// editing session.
		if ((event.getAction() == MotionEvent.ACTION_UP) && _listener != null) {
			_listener.onCancelableEditTextEditingStarted();
		}
		return super.onTouchEvent(event);
	}

	// Show suggestions even when the input is empty
	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
