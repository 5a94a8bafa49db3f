/*
 * Lists saved searches as rows. In HISTORY mode, which the constructor sets, one more row for
 * clearing history follows them. setAndNotify replaces both the list and the mode, and getCount,
 * getItem and getView all read both. Tapping any row sends its SearchModel to the listener.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.sqlite.model.SearchModel;

import java.util.List;

public class SuggestAdapter extends BaseAdapter implements Filterable {

	public enum SuggestionMode {
		SUGGESTION, HISTORY
	}
	
	public interface onSuggestSelectedListener {
		void onSuggestSelected(SearchModel search);
	}

	private SuggestionMode _mode;
	private List<SearchModel> _searches;
	private onSuggestSelectedListener _listener;
	private LayoutInflater _inflater;

	public SuggestAdapter(Context context)
	{
		_mode = SuggestionMode.HISTORY;
		_inflater = LayoutInflater.from(context);
	}

	public void setOnSuggestSelectedListener(onSuggestSelectedListener listener)
	{
		_listener = listener;
	}

	/**
	 * Simple method for setting suggestions and updating the list view
	 * @param suggestions searches to show
	 * @param mode how the searches are shown
	 */
	public void setAndNotify(List<SearchModel> suggestions, SuggestionMode mode)
	{
		_searches = suggestions;
		_mode = mode;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (_searches != null && _searches.size() != 0)
		{
			if (_mode.equals(SuggestionMode.HISTORY))
			{
				// The extra HISTORY row sits at index size(). A null or empty list shows no rows
				// at all, not even that one.
				count = _searches.size() + 1;
			}
			else
			{
				count = _searches.size();
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the list size, such as the clear-history row, return null.
		if (_searches.size() > position)
			return _searches.get(position);
		else return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final SearchModel search = (SearchModel) getItem(position);

		// The clear-history row has no SearchModel, so a tap on it passes null to the listener.
		if (_mode.equals(SuggestionMode.HISTORY) && position == _searches.size())
		{
			convertView = _inflater.inflate(R.layout.clear_history_list_item, null);
		}
		else
		{
			convertView = _inflater.inflate(R.layout.history_list_item, null);
			TextView txt = (TextView)convertView.findViewById(R.id.historyItem);
			txt.setText(search.getSearch());
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null)
				{
					_listener.onSuggestSelected(search);
				}
			}
		});

		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// The constraint is ignored: the results are just the current list and count, and
				// publishResults changes nothing, so the shown rows come only from setAndNotify.
				FilterResults results = new FilterResults();
				results.count = getCount();
				results.values = _searches;

				return results;
			}
		};
	}

}
