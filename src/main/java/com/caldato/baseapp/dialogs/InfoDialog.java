package com.caldato.baseapp.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.FontUtil;

public class InfoDialog extends PopupDialog
{
	/**
	 * These constants serve as newInstance arguments and as substrings matched in onPageStarted to
	 * choose the title.
	 */
	public static final String MEDIA_URL = "recipes.example/about/m-media.jsp";
	public static final String COMPANY_URL = "recipes.example/about/m-company.jsp";
	public static final String TERMS_URL = "www.recipes.example/about/terms.jsp";
	public static final String PRIVACY_URL = "www.recipes.example/about/privacy.jsp";

	public static final String ARG_URL = "ARG_URL";

	private String _url;
	private WebView mWebView;
	private View mProgress;

	public static InfoDialog newInstance(String url)
	{
		InfoDialog dialog = new InfoDialog();

		Bundle bundle = new Bundle();
		bundle.putString(ARG_URL, url);
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			_url = getArguments().getString(ARG_URL);
		}
	}

	@Override
	protected View getPreparedDialogView(LayoutInflater mLayoutInflater)
	{
		View view = mLayoutInflater.inflate(R.layout.info_dialog, null);

		ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		final ImageButton backBtn = (ImageButton) view.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWebView.goBack();
			}
		});

		final TextView name = (TextView) view.findViewById(R.id.info_item_name);
		name.setTypeface(FontUtil.getGeorgia());

		mProgress = view.findViewById(R.id.progress_bar);

		mWebView = (WebView) view.findViewById(R.id.content_view);
		WebSettings settings = mWebView.getSettings();
		// An initial scale of 1 combined with a wide viewport zooms the page out to fit its width.
		mWebView.setInitialScale(1);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);

				// While loading, the spinner replaces the page, and the visibility check avoids
				// repeating the swap on every progress step. At 100 the page comes back.
				if (newProgress < 100 && mProgress.getVisibility() != View.VISIBLE) {
					mProgress.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.INVISIBLE);
				}
				if (newProgress == 100) {
					mProgress.setVisibility(View.INVISIBLE);
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});

		mWebView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// "mailto:" is seven characters, so substring(7) keeps only the address part;
				// returning true consumes the link even when no email client is available.
				if (url.startsWith("mailto:")) {
					if (AppUtils.isEmailClientAvailable()) {
						AppUtils.sendEmail(getActivity(), url.substring(7), null, "", null);
					}
					return true;
				}

				// continue load url
				return false;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if (url.contains(PRIVACY_URL)) {
					name.setText(R.string.legal_btn);
				} else if (url.contains(TERMS_URL)) {
					name.setText(R.string.terms_btn);
				} else if (url.contains(COMPANY_URL)) {
					name.setText(R.string.company_btn);
				} else if (url.contains(MEDIA_URL)) {
					name.setText(R.string.media_btn);
				}

				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// The tag is true only for the first page finished after onActivityCreated, so
				// back can never return past the starting page.
				if ((Boolean) view.getTag()) {
					mWebView.clearHistory();
				}
				view.setTag(false);

				// The back button is shown only when the WebView has an earlier page to return to.
				if (view.canGoBack()) {
					backBtn.setVisibility(View.VISIBLE);
				} else {
					backBtn.setVisibility(View.INVISIBLE);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Clearing the cache makes every opening fetch the page afresh.
		mWebView.clearCache(true);
		mWebView.setTag(true);

		if (_url != null) {
			String url = "https://" + _url;
			mWebView.loadUrl(url);
		} else {
			mWebView.loadUrl("about:blank");
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// History is cleared on dismiss before the base class handles it.
		mWebView.clearHistory();
		super.onDismiss(dialog);
	}
}
