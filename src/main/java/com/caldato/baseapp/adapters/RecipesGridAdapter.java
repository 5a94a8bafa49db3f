/*
 * Shows recipe rows read from a database Cursor in a grid, with an optional trailing row that
 * requests the next page. The mCanLoadMore flag is read by both getCount and getItemViewType, so
 * it decides whether the last position is a recipe or the load-more row. swapCursor replaces the
 * data and refreshes the grid.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.caldato.baseapp.custom.GridRecipeItem;
import com.caldato.baseapp.custom.LoadMoreListener;
import com.caldato.baseapp.sqlite.model.RecipeModel;

public class RecipesGridAdapter extends BaseAdapter {

  private Cursor mRecipesCursor;
  private final int ITEM_RECIPE = 0;
  private final int ITEM_LOAD_MORE = 1;
  private final LayoutInflater mLayoutInflater;
  private boolean mCanLoadMore = true;
  private final Context mContext;
  private LoadMoreListener mListener;

  public RecipesGridAdapter(Context context, Cursor cursor) {
    super();
    mContext = context;
    mLayoutInflater = LayoutInflater.from(mContext);
    mRecipesCursor = cursor;
  }

  public void swapCursor (Cursor cursor)
  {
    mRecipesCursor = cursor;
    notifyDataSetChanged();
  }

  public void setListener(LoadMoreListener listener)
  {
    mListener = listener;
  }

  public void setCanLoadMore(boolean canLoadMore)
  {
    mCanLoadMore = canLoadMore;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // The load-more row is the extra last position that getCount adds. When mCanLoadMore is false,
    // every position is a recipe.
    if (position == (getCount() -1) && mCanLoadMore) {
      return ITEM_LOAD_MORE;
    } else {
      return ITEM_RECIPE;

    }
  }

  @Override
  public int getCount() {
    // One slot is added for the load-more row. A cursor of 10 rows gives 11 while more can load
    // and 10 otherwise; a null cursor gives 0.
    return mRecipesCursor == null ? 0 : mRecipesCursor.getCount() + (mCanLoadMore ? 1 : 0);
  }

  @Override
  public RecipeModel getItem(int position) {
    RecipeModel recipeModel = null;
    // Positions past the cursor, such as the load-more row, yield null. The single shared cursor
    // is moved on every call.
    if (position >= 0 && position < mRecipesCursor.getCount()) {
      mRecipesCursor.moveToPosition(position);
      recipeModel = RecipeModel.generateMapObject(mRecipesCursor);
    }
    return recipeModel;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int type = getItemViewType(position);

    switch (type)
    {
      case ITEM_RECIPE:

        final RecipeModel recipe = getItem(position);
        if (convertView == null) {
          convertView = new GridRecipeItem(mContext);
        }

        GridRecipeItem currentView = (GridRecipeItem) convertView;
        currentView.setTag(position);
        currentView.setRecipeModel(recipe);
        currentView.loadIcon();

        break;

      case ITEM_LOAD_MORE:

        if(convertView == null)
        {
          convertView = new LinearLayout(mContext);
        }

        if (mListener != null)
        {
          // getCount() - 2 is the last recipe row: with 10 recipes the count is 11, so index 9 is
          // passed. With an empty cursor the index is -1, and the listener receives null. The
          // callback fires each time this row is bound.
          mListener.onLoadMore(getItem(getCount() - 2));
        }

        break;
    }

    return convertView;
  }
}
