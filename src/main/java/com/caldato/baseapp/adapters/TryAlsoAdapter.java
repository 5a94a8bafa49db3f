package com.caldato.baseapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.caldato.baseapp.R;
import com.caldato.baseapp.custom.LoadMoreListener;
import com.caldato.baseapp.custom.TryAlsoRecipeItem;
import com.caldato.baseapp.sqlite.model.RecipeModel;

/**
 * An adapter for handling try also list items and paging
 */
public class TryAlsoAdapter extends BaseAdapter 
{
	private Cursor mRecipesCursor;
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private LoadMoreListener mListener;
	private final int ITEM_RECIPE = 0;
	private final int ITEM_COLLAPSE = 1;
	private final int ITEM_LOAD_MORE = 2;
	private boolean mEnableCollapses = false;
	private boolean mCanLoadMore = true;
	/**
	 * -1 matches no position, so no collapse row shows until one is set.
	 */
	private int mCollapsedPosition = -1;
	
	public TryAlsoAdapter(Context context) 
	{
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Swap the data of the adapter once a new query has been run on the view
	 * @param cursor the new recipes cursor
	 */
	public void swapCursor (Cursor cursor)
	{
		mRecipesCursor = cursor;
		notifyDataSetChanged();
	}
	
	/**
	 * Should we support collapsing behavior?
	 * @param enableCollapses whether collapsing is enabled
	 */
	public void setEnableCollapses(boolean enableCollapses)
	{
		mEnableCollapses = enableCollapses;
	}
	
	/**
	 * Positional data for the collapse bar
	 * @param position position of the collapse item
	 */
	public void setCollapsedPosition(int position)
	{
		mCollapsedPosition = position;
		// Only this setter refreshes the list. setEnableCollapses and setCanLoadMore take effect
		// at the next refresh.
		notifyDataSetChanged();
	}
	
	/**
	 * Can we continue loading more pages
	 * @param canLoadMore whether more pages can be loaded
	 */
	public void setCanLoadMore(boolean canLoadMore)
	{
		mCanLoadMore = canLoadMore;
	}
	
	public void setListener(LoadMoreListener listener)
	{
		mListener = listener; 
	}
	
	@Override
	public int getViewTypeCount() {
		
		return 3; //recipes, collapses, & loadmore
	}

	@Override
	public int getItemViewType(int position) 
	{
		// Collapse is checked first, so it wins even at the last position.
		if (position == mCollapsedPosition && mEnableCollapses)
		{
			return ITEM_COLLAPSE;
		}
		else if (position == (getCount() - 1) && mCanLoadMore) //load more item
		{
			return ITEM_LOAD_MORE;
		}
		else
		{
			return ITEM_RECIPE;
		}
	}
	
	@Override
	public int getCount() {
		
		int count = 0;
		
		if (mRecipesCursor != null)
		{
			// The collapse row adds no extra position. It takes the place of the recipe at
			// mCollapsedPosition, so that recipe is not shown.
			count = mRecipesCursor.getCount() + (mCanLoadMore ? 1 : 0); //extra load more item
		}
		
		return count;
	}

	@Override
	public RecipeModel getItem(int position) {
		
		RecipeModel recipe = null;
		
		// The load-more position yields null. Each call moves the shared cursor.
		if (position >= 0 && position < mRecipesCursor.getCount())
		{
			mRecipesCursor.moveToPosition(position);
			recipe = RecipeModel.generateMapObject(mRecipesCursor);
		}
		
		return recipe;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		int type = getItemViewType(position);
		
		switch (type)
		{
			// An empty layout with no content; it can only show where mEnableCollapses is set.
			case ITEM_COLLAPSE: //empty layout
				
				if (convertView == null)
				{
					convertView = new LinearLayout(mContext);
				}
				
				break;
				
			case ITEM_RECIPE: //full model
				
				final RecipeModel recipe = getItem(position);
				
				if (convertView == null)
				{
					convertView = new TryAlsoRecipeItem(mContext);
				}
				
				TryAlsoRecipeItem currentView = (TryAlsoRecipeItem)convertView;
				currentView.setTag(position);
				currentView.setRecipeModel(recipe);
				currentView.loadIcon();
				
				break;
			
			case ITEM_LOAD_MORE:
				
				if(convertView == null)
				{
					// Passing parent with false lets the layout get the parent's layout params
					// without being attached yet.
					convertView = mLayoutInflater.inflate(R.layout.tryalso_load_more_item, parent, false);
				}
				
				if (mListener != null)
				{
					// For example, 11 cells give position 9, the last of 10 rows. An empty cursor
					// gives -1, so the listener receives null. The callback fires on every bind.
					mListener.onLoadMore(getItem(getCount() - 2)); //this gets the before last... account for the add'l button
				}
				
				break;
		}
		
		return convertView;
	}

}
