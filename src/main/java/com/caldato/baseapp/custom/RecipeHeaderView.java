/*
 * Inflates the recipe header layout into this RelativeLayout, fills it from a RecipeModel and
 * forwards user taps to an optional RecipeHeaderViewListener. Every constructor runs init, which
 * looks up the child views and attaches click handlers, so setRecipe can rely on those fields. The
 * two CheckBoxes act as a pair of exclusive tabs for ingredients and nutrition. The handlers read
 * mRecipe only when tapped, so taps before setRecipe pass null. setRecipe sets the text, the
 * bookmark state and two Glide image loads: a small icon beside the source text and the main
 * recipe picture.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.DecimalUtil;
import com.caldato.baseapp.utils.DisplayUtil;

public class RecipeHeaderView extends RelativeLayout {

	private RecipeHeaderViewListener mListener;
	private TextView mTitleLabel;
	private TextView mSourceTextView;
	private ImageView mRecipeImageView;
	private CheckBox mIngredientsBtn, mNutritionBtn;
	private RecipeModel mRecipe;
	private Animation mLoadAnimation;

	private static final int MAX_ICON_WIDTH_HEIGHT = 30;

	public RecipeHeaderView(Context context) {
		super(context);
		init();
	}

	public RecipeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecipeHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// With a null root the inflated layout's own layout_ attributes are not applied, and
		// addView gives it this RelativeLayout's default params.
		addView(inflater.inflate(R.layout.recipe_header, null));

		mIngredientsBtn = (CheckBox) findViewById(R.id.btn_recipeIngredients);
		mIngredientsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox toggles itself before this handler runs, so forcing true keeps the
				// active tab checked when it is tapped a second time.
				mIngredientsBtn.setChecked(true);
				// The shadow marks the active tab, and the other tab's shadow is cleared to zero
				// radius so only one looks selected.
				mIngredientsBtn.setShadowLayer(1, 0, -1, getResources()
						.getColor(R.color.grey_dark));
				mNutritionBtn.setChecked(false);
				mNutritionBtn.setShadowLayer(0, 0, 0, 0);
				if (mListener != null)
					mListener.onShowIngredients();
			}
		});

		mNutritionBtn = (CheckBox) findViewById(R.id.btn_recipeCalories);
		mNutritionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIngredientsBtn.setChecked(false);
				mIngredientsBtn.setShadowLayer(0, 0, 0, 0);
				mNutritionBtn.setChecked(true);
				mNutritionBtn.setShadowLayer(1, 0, -1, getResources().getColor(
						R.color.grey_dark));
				if (mListener != null)
					mListener.onShowCalories();
			}
		});

		mSourceTextView = (TextView) findViewById(R.id.source_view);
		mSourceTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mListener is optional, and mRecipe stays null until setRecipe is called.
				if (mListener != null) {
					mListener.onGoToRecipeHtml(mRecipe);
				}
			}
		});

		View view = findViewById(R.id.share_plate);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onShareRecipe(mRecipe, v);
				
			}
		});
		
		view = findViewById(R.id.save_remove_plate);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onAddRemoveBookmark(mRecipe);
			}
		});
		
		// The log-as-eaten control only gets a handler when this check passes; otherwise GONE
		// hides it and removes it from layout.
		if (SHealthUtils.isSHealthEnabledAndAvailable()){
			view = findViewById(R.id.log_as_eaten);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onLogRecipeAsEaten(mRecipe);
				}
			});
		} else {
			findViewById(R.id.log_as_eaten).setVisibility(View.GONE);
		}
		

		mTitleLabel = (TextView) findViewById(R.id.recipe_name);
		// Width and height are both set to half the screen width (x), so a 1080-pixel-wide screen
		// gives a 540 by 540 square; the change is made in place on the existing layout params.
		mRecipeImageView = (ImageView) findViewById(R.id.recipe_image);

		// set the image to 1/2 screen height/width
		mRecipeImageView.getLayoutParams().width = mRecipeImageView
				.getLayoutParams().height = DisplayUtil
				.getScreenSize(getContext()).x / 2;
		mRecipeImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onGoToRecipeHtml(mRecipe);
			}
		});
		mLoadAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_show);
	}

	public void setListener(RecipeHeaderViewListener listener) {
		mListener = listener;
	}

	private void updateBookmarkState(RecipeModel recipe) {
		// The remove label shows only when the recipe is bookmarked and a user is logged in; a
		// logged-out user always sees save.
		if (recipe.isBookmarked() && AppContext.getInstance().isUserLoggedIn()) {
			TextView bookmarked = (TextView) findViewById(R.id.tvBookmarked);
			bookmarked.setText(getResources().getString(R.string.remove));
			bookmarked.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_remove, 0, 0, 0);
		} else {
			TextView bookmarked = (TextView) findViewById(R.id.tvBookmarked);
			bookmarked.setText(getResources().getString(R.string.save));
			bookmarked.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_add, 0, 0, 0);
		}
	}

	/**
	 * recipe must not be null and must return a non-null ingredient list, because both are
	 * dereferenced without checks.
	 */
	public void setRecipe(RecipeModel recipe) {
		mRecipe = recipe;
		mTitleLabel.setText(recipe.getLabel());
		mSourceTextView.setText(mRecipe.getSource());
		updateBookmarkState(recipe);

		int ingredientCount = mRecipe.getIngredientLines().size();
		// For example, 7 ingredient lines give the text "7 " followed by the ing_btn_txt string.
		mIngredientsBtn.setText((String.valueOf(ingredientCount) + " " + getContext()
				.getString(R.string.ing_btn_txt)));

		String cal = DecimalUtil.getSignificantValue(mRecipe
				.getCaloriesPerServing());
		mNutritionBtn.setText(cal + " "
				+ getContext().getString(R.string.cal_btn_txt));

		// Glide.with(this) ties the request to this view, and the no-argument CustomTarget asks
		// for the bitmap at its original size.
		Glide.with(this).asBitmap().load(mRecipe.getSourceImage()).into(new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
				if (bitmap == null) return;

				// Each side is capped at 30 pixels on its own, so the aspect ratio is not kept:
				// 120 by 60 becomes 30 by 30, and 20 by 50 becomes 20 by 30.
				int w = Math.min(bitmap.getWidth(), MAX_ICON_WIDTH_HEIGHT),
						h = Math.min(bitmap.getHeight(), MAX_ICON_WIDTH_HEIGHT);

				Drawable d = new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(bitmap, w, h, false));

				mSourceTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			}

			// On failure or clear, any icon already set on the source text stays in place.
			@Override
			public void onLoadFailed(Drawable errorDrawable) {
			}

			@Override
			public void onLoadCleared(Drawable placeholder) {
			}
		});

		// The main picture is loaded straight into the image view, whose size was fixed in init.
		Glide.with(mRecipeImageView).load(mRecipe.getImage()).into(mRecipeImageView);
	}
}
