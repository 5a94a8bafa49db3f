package com.caldato.baseapp.deeplink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.BaseFragmentActivity;
import com.caldato.baseapp.R;
import com.caldato.baseapp.RecipesSliderActivity;
import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SearchRequestFragment;
import com.caldato.baseapp.fragments.SearchRequestListener;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.DisplayUtil;

/**
 * Deep-link entry point. It runs one search for the link it was opened with (or the ARG_SEARCH
 * extra) and opens the recipe slider on the result.
 */
public class SearchRecipeActivity extends BaseFragmentActivity implements SearchRequestListener
{
	public static final String ARG_SEARCH = "ARG_SEARCH";
	private static final String TAG_SEARCH_REQUEST = "TAG_SEARCH_REQUEST";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);

		String searchQuery = getIntent().getDataString();
		if (getIntent().hasExtra(ARG_SEARCH)) {
			searchQuery = getIntent().getStringExtra(ARG_SEARCH);
		}

		SearchBar searchBar = (SearchBar) findViewById(R.id.searchBar);
		// Tablets show the search bar in button mode.
		if (DisplayUtil.isTabletDevice(this)) {
			searchBar.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
		}

		// do search
		if (searchQuery != null) {
			RequestFragment.doRequest(TAG_SEARCH_REQUEST, getSupportFragmentManager(), SearchRequestFragment.newInstance(1L, -1L, searchQuery, AppContext.getInstance().getToken()));
		} else {
			// Without a query there is nothing to search or show, so the activity closes at once.
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Any pending search is stopped before leaving, and RESULT_CANCELED tells the caller the
		// search was abandoned.
		SearchRequestFragment requestFragment = (SearchRequestFragment) getFragment(TAG_SEARCH_REQUEST);
		if (requestFragment != null) {
			requestFragment.stopRequest();
		}
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	public void onCancelClicked(View v)
	{
		onBackPressed();
	}

	@Override
	public void searchResult(SearchModel model, PageModel page)
	{
		Intent i = new Intent(this, RecipesSliderActivity.class);
		// CLEAR_TOP brings an existing slider to the top instead of stacking another. Opened from
		// a link it counts as a deep link; otherwise the flag is passed on, false when absent.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("ARG_SEARCH_MODEL_ID", model.getId());
		i.putExtra("extra_launched_from_deeplink", getIntent().getData() != null || getIntent()
				.getBooleanExtra("extra_launched_from_deeplink", false));
		startActivity(i);
	}

	@Override
	public void searchError(Object error)
	{
		NoConnectionDialog dialog = new NoConnectionDialog();
		dialog.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Dismissing the connection error dialog also closes this activity, since it shows
				// nothing else.
				finish();
			}
		});
		dialog.show(getSupportFragmentManager(), "noConnectionDialog");
	}
}
