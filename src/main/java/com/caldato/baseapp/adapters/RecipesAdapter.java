/*
 * Backs a gallery list with a database cursor. Each position is read by moving the cursor there
 * and building a RecipeModel from that row, which is shown in a GalleryRecipeItem, and a null
 * cursor gives an empty list.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caldato.baseapp.custom.GalleryRecipeItem;
import com.caldato.baseapp.sqlite.model.RecipeModel;

public class RecipesAdapter extends BaseAdapter {
	private Context mContext;
	private Cursor mRecipesCursor;

	public RecipesAdapter(Context pContext, Cursor pRecipesCursor) {
		mContext = pContext;
		mRecipesCursor = pRecipesCursor;
	}

	@Override
	public int getCount() {
		if (mRecipesCursor == null) {
			return 0;
		} else {
			return mRecipesCursor.getCount();
		}
	}

	@Override
	public RecipeModel getItem(int position) {
		// Out-of-range positions return null, and getView then hands back convertView unchanged.
		if (position < 0 || position >= mRecipesCursor.getCount()) {
			return null;
		}
		// The cursor's position is shared and moved on every call, so the model is built right
		// after the move.
		mRecipesCursor.moveToPosition(position);
		RecipeModel recipe = RecipeModel.generateMapObject(mRecipesCursor);

		return recipe;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecipeModel recipe = getItem(position);

		if (recipe != null) {
			// Only GalleryRecipeItem views are reused; any other recycled view is replaced.
			if (convertView == null || !(convertView instanceof GalleryRecipeItem)) {
				convertView = new GalleryRecipeItem(mContext);
			}
			GalleryRecipeItem item = (GalleryRecipeItem) convertView;
			// The position is stored as the view's tag before binding.
			item.setTag(Integer.valueOf(position));
			item.setRecipeModel(recipe);
			item.loadIcon();
		}

		return convertView;
	}
}
