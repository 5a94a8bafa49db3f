/*
 * Popup body that inflates a single text view and sets its typeface from FontUtil. setText parses
 * the given string as HTML, so tags in it render as styling.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.FontUtil;

public class ProfileInfoPopupView extends RelativeLayout {

	private TextView mTvProfileInfo;

	public ProfileInfoPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProfileInfoPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProfileInfoPopupView(Context context) {
		super(context);
		init();
	}

	private void init() {
		addView(LayoutInflater.from(getContext()).inflate(R.layout.profile_info_popup, null));
		mTvProfileInfo = findViewById(R.id.tvProfileInfo);
		mTvProfileInfo.setTypeface(FontUtil.getGeorgia());
	}

	public void setText(String text) {
		// A literal "<" or "&" in the text is read as markup rather than shown as is.
		mTvProfileInfo.setText(Html.fromHtml(text));
	}
}
