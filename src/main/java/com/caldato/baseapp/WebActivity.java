/*
 * Shows a web page whose URL comes from the ARG_URL extra, together with a search bar that hands
 * queries to SearchActivity. The WebView keeps link navigation inside itself, except mailto links,
 * which go out as a send intent. A progress bar stays visible until a page finishes loading. The
 * search text and editing state are saved across recreation, and _startInEditMode carries the
 * editing state from onCreate or onPause into the next onResume, where editing restarts. Resuming
 * registers the search bar as a filter listener with AppContext and pausing unregisters it, so the
 * two calls stay paired.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DisplayUtil;

public class WebActivity extends BaseFragmentActivity implements SearchBar.SearchBarListener {
    /**
     * Intent extra key read in onCreate; if the extra is absent, no page is loaded.
     */
    public static final String ARG_URL = "ARG_URL";
    /**
     * Keys for the saved-state bundle only, never used for intents.
     */
    private static final String ARG_CURRENT_SEARCH_STRING = "ARG_CURRENT_SEARCH_STRING";
    private static final String ARG_START_IN_EDIT_MODE = "ARG_START_IN_EDIT_MODE";

    private SearchBar _sb;
    /**
     * Set from saved state or in onPause, then consumed and cleared in onResume so edit mode
     * restarts only once per resume.
     */
    private boolean _startInEditMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        final View progressBar = findViewById(R.id.progress_bar);
        // Shown once at creation and hidden in onPageFinished.
        progressBar.setVisibility(View.VISIBLE);

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("UTF-8");
        // Wide viewport plus overview mode let pages load zoomed out to fit the screen width, and
        // the built-in zoom controls allow zooming back in.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setInitialScale(1);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail links open an external send intent, and every other URL loads in this same
                // WebView. Returning true in both cases tells the WebView the load was handled
                // here.
                if (MailTo.isMailTo(url)){
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        if (getIntent().hasExtra(ARG_URL)) {
            webView.loadUrl(getIntent().getStringExtra(ARG_URL));
        }

        _sb = (SearchBar) findViewById(R.id.searchBar);
        _sb.setListener(this);
        // On tablets the search bar switches to button mode.
        if (DisplayUtil.isTabletDevice(this)) {
            _sb.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
        }

        // Restores the query text and whether the user was editing; editing itself resumes in
        // onResume, after the bar is registered.
        if (savedInstanceState != null) {
            _sb.setText(savedInstanceState.getString(ARG_CURRENT_SEARCH_STRING));
            _startInEditMode = savedInstanceState.getBoolean(ARG_START_IN_EDIT_MODE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_CURRENT_SEARCH_STRING, _sb.getText());
        outState.putBoolean(ARG_START_IN_EDIT_MODE, _sb.isEditing());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getInstance().registerFilterListener(_sb);
        _sb.update(true);
        if (_startInEditMode) {
            _sb.startEdit();
            // Cleared so later resumes do not re-enter edit mode unless onPause sets it again.
            _startInEditMode = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this);
        // Unregistering here balances the registration in onResume, so the bar is only listening
        // while the activity is in the foreground.
        AppContext.getInstance().unregisterFilterListener(_sb);
        // Remembers whether the user was mid-edit so the next onResume can reopen edit mode.
        _startInEditMode = _sb.isEditing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, pressing back starts SplashActivity
        // before closing, so the app opens instead of exiting.
        if (isTaskRoot()) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public void onSearchStarted() {
        Intent intent = new Intent(this, SearchActivity.class);
        // The current search text is passed under the ARG_SEARCH key.
        intent.putExtra("ARG_SEARCH", _sb.getText());
        startActivity(intent);
    }

    @Override
    public void onSearchEditStarted() {
        // do nothing
    }

    @Override
    public void onSearchEditCanceled() {
        // do nothing
    }

}
