/*
 * Inflates an empty-results panel, which loadErrorMessage fills with a styled suggestion line, an
 * optional clear-filters line and a sentence that highlights the freshly picked phrase. Both
 * tappable lines report through the single onSuggestionClicked method. One passes the stored
 * suggestion and the other passes the freshly picked string, so the listener tells them apart only
 * by the text. Taps made while no listener is set are ignored.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.FontUtil;

public class ErrorView extends RelativeLayout
{
	private TextView _suggestionText;
	private TextView _clearFilterText;
	private TextView _freshPicksTextView;
	private String _suggestionString;
	
	public ErrorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public ErrorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ErrorView(Context context)
	{
		super(context);
		init();
	}
	
	private void init()
	{
		// The layout is inflated with no parent, so addView gives its root this RelativeLayout's
		// default layout params.
		addView(LayoutInflater.from(getContext()).inflate(R.layout.error_view, null));
		TextView tvErrorNoResults = ((TextView)findViewById(R.id.error_no_results));
		tvErrorNoResults.setTypeface(FontUtil.getGeorgia());
		_suggestionText = (TextView)findViewById(R.id.error_suggestion_text);
		_suggestionText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sends whatever the last loadErrorMessage call stored.
				if (_errorViewListener != null)
					_errorViewListener.onSuggestionClicked(_suggestionString);
			}	
		});
		_freshPicksTextView = (TextView)findViewById(R.id.error_select_freshly_picked_text);
		_freshPicksTextView.setVisibility(View.VISIBLE);
		_freshPicksTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_errorViewListener != null)
					_errorViewListener.onSuggestionClicked(getContext().getResources().getString(R.string.freshly_picked));
			}
		});
		_clearFilterText = (TextView)findViewById(R.id.error_clear_filters_text);
	}
	
	public void loadErrorMessage(boolean isClearFilterSupported, String suggestion)
	{
		_suggestionString = suggestion;
		if (suggestion != null && suggestion.length() > 0)
		{
			String suggestionBase = getContext().getResources().getString(R.string.try_suggestion);
			String result = suggestionBase + " " + suggestion;
			SpannableString string = new SpannableString(result);
			// If the base string were "Try" and the suggestion "pasta", the result "Try pasta"
			// gets the plain style on 0..3 and the suggestion style on 3..9, which covers the
			// space and the suggestion.
			string.setSpan(new TextAppearanceSpan(getContext(), R.style.error_font), 0, suggestionBase.length(), 0);
			string.setSpan(new TextAppearanceSpan(getContext(), R.style.error_suggestion_font), suggestionBase.length(), string.length(), 0);
			_suggestionText.setText(string);
			_suggestionText.setVisibility(View.VISIBLE);
		}
		else
			_suggestionText.setVisibility(View.GONE);
		
		if (isClearFilterSupported)
			_clearFilterText.setVisibility(View.VISIBLE);
		else
			_clearFilterText.setVisibility(View.GONE);

		// This part runs on every call, whatever the arguments, and rebuilds the freshly picked
		// sentence each time.
		String freshlyPickedText = getContext().getResources().getString(R.string.freshly_picked);
		String selectFreshlyPickedText = getContext().getResources().getString(R.string.error_select_freshly_picked);
		int freshPickPosition = selectFreshlyPickedText.indexOf(freshlyPickedText);
		SpannableString spannedString = new SpannableString(selectFreshlyPickedText);
		// The whole sentence gets the plain style first, and the second span then overrides only
		// the range of the first occurrence of the phrase.
		spannedString.setSpan(new TextAppearanceSpan(getContext(), R.style.error_font), 0, spannedString.length(), 0);
		spannedString.setSpan(new TextAppearanceSpan(getContext(), R.style.error_suggestion_font), freshPickPosition, freshPickPosition + freshlyPickedText.length(), 0);
		_freshPicksTextView.setText(spannedString);
	}
	
	private ErrorViewListener _errorViewListener;

	public void setErrorViewListener(ErrorViewListener errorViewListener) {
		_errorViewListener = errorViewListener;
	}



	public interface ErrorViewListener
	{
		public void onSuggestionClicked(String suggestion);
	}
}
