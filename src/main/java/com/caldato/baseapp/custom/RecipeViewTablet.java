/*
 * A tablet recipe detail view that inflates its own layout and wires every click handler once in
 * init, then is filled for one recipe at a time by setRecipe. The handlers read mRecipe when
 * clicked, so they act on the most recently set recipe and pass null if clicked before setRecipe.
 * User actions go to three optional listeners (view, navigation, share), each null-checked; share
 * clicks also send an analytics event whether or not a listener is set. A radio group switches one
 * expandable list between an ingredients adapter and a nutrients adapter, and an instructions
 * footer is attached only while the ingredients tab is shown.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.adapters.IngredientsAdapter;
import com.caldato.baseapp.adapters.NutrientsAdapter;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DecimalUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

public class RecipeViewTablet extends RelativeLayout
{
	/**
	 * Pixel cap applied to the source icon's width and height separately, so the aspect ratio is
	 * not kept: a 120x80 icon becomes 30x30, a 20x50 icon becomes 20x30.
	 */
	private static final int MAX_ICON_WIDTH_HEIGHT = 30;

	/**
	 * Recipe currently shown; null until setRecipe runs, and read at click time by the handlers
	 * set up in init.
	 */
	private RecipeModel mRecipe;

	private RadioGroup mAdapterTabRadioGroup;
	private ExpandableListView mExpandableListView;
	private IngredientsAdapter mIngredientsAdapter;
	private NutrientsAdapter mNutrientsAdapter;
	private RadioButton mIngredientsRadioBtn;
	private RadioButton mNutritionRadioBtn;
	private Animation mLoadAnimation;
	private RecipeViewListener mRecipeViewListener;
	private RecipeViewNavigationListener mRecipeViewNavigationListener;
	private ShareTypePopup.ShareRecipeListener mShareRecipeListener;
	private TextView mTitleLabel;
	private TextView mSourceTextView;

	private ImageView mRecipeImageView;
	/**
	 * Target of the latest source icon load, kept so the next setRecipe can clear it; null before
	 * the first setRecipe.
	 */
	private CustomTarget<Bitmap> mSourceIconTarget;

	/**
	 * Single footer instance that the tab listener and setRecipe add and remove, so the list never
	 * holds more than one copy of it.
	 */
	private View mRecipeFooterView;
	private Button mInstructionsButton;
	private Button mPrevRecipeBtn;
	private Button mNextRecipeBtn;

	public RecipeViewTablet(Context context)
	{
		super(context);
		init(context);
	}
	
	public RecipeViewTablet(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public RecipeViewTablet(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Builds the view tree and attaches all listeners; each constructor calls it, so every
	 * instance is wired the same way before any recipe is set.
	 */
	private void init(Context context)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated with attachToRoot false and then added, so the layout root becomes this view's
		// only child and the findViewById calls below search inside it.
		addView(layoutInflater.inflate(R.layout.recipeview_tablet, this, false));

		//init views
		mExpandableListView = (ExpandableListView)this.findViewById(R.id.list);
		mIngredientsRadioBtn = (RadioButton) this.findViewById(R.id.btn_recipeIngredients);
		mNutritionRadioBtn = (RadioButton) this.findViewById(R.id.btn_recipeCalories);
		mAdapterTabRadioGroup = (RadioGroup) this.findViewById(R.id.adapter_tabs);

		// Inflated with no parent because it is attached later as a list footer rather than into
		// this layout.
		mRecipeFooterView = layoutInflater.inflate(R.layout.view_instructions_button, null);
		mInstructionsButton = (Button)mRecipeFooterView.findViewById(R.id.btnInstructions);

		// The adapters this listener installs are null until setRecipe creates them; setRecipe's
		// own check() call can also fire this listener.
		mAdapterTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.btn_recipeIngredients)
				{
					// A one-pixel shadow marks the selected tab and a zero radius removes it from
					// the other tab.
					mIngredientsRadioBtn.setShadowLayer(1f,0f,-1f,getResources().getColor(R.color.grey_dark));
					mNutritionRadioBtn.setShadowLayer(0f,0f,0f,0);
					mExpandableListView.setAdapter(mIngredientsAdapter);
					// Toggling tabs adds and removes the footer in pairs, so switching back and
					// forth keeps at most one footer attached.
					mExpandableListView.addFooterView(mRecipeFooterView);
				}
				else if(checkedId == R.id.btn_recipeCalories)
				{
					mIngredientsRadioBtn.setShadowLayer(0f,0f,0f,0);
					mNutritionRadioBtn.setShadowLayer(1f,0f,-1f,getResources().getColor(R.color.grey_dark));
					mExpandableListView.setAdapter(mNutrientsAdapter);
					mExpandableListView.removeFooterView(mRecipeFooterView);
				}
			}
		});

		// When a focused row is recycled, its focus is cleared (and the keyboard hidden if it is
		// an EditText) so focus does not follow the reused view to another position.
		mExpandableListView.setRecyclerListener(new AbsListView.RecyclerListener()
		{
			@Override
			public void onMovedToScrapHeap(View view)
			{
				if (view.hasFocus())
				{
					if (view instanceof EditText)
						AppUtils.hideKeyboard(view);

					view.clearFocus();
				}
			}
		});

		mSourceTextView = (TextView)this.findViewById(R.id.source_view);
		mSourceTextView.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View view)
			{
				onGoToRecipeHtml(mRecipe);
			}
		});

		View savePlateTextView = findViewById(R.id.save_remove_plate);
		savePlateTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view)
			{
				onAddRemoveBookmark(mRecipe);
			}
		});

		// Checked once at inflation, so the log-as-eaten button keeps the visibility chosen here
		// even if that state changes later.
		if(SHealthUtils.isSHealthEnabledAndAvailable())
		{
			View logAsEaten = findViewById(R.id.log_as_eaten);
			logAsEaten.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view)
				{
					onLogRecipeAsEaten(mRecipe);
				}
			});
		}
		else
			findViewById(R.id.log_as_eaten).setVisibility(GONE);

		mTitleLabel = (TextView)this.findViewById(R.id.recipe_name);
		mRecipeImageView = (ImageView)this.findViewById(R.id.recipe_image);
		mRecipeImageView.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View view)
			{
				onGoToRecipeHtml(mRecipe);
			}
		});

		//Sharing buttons
		TextView tvPinit = (TextView)findViewById(R.id.btnPinit);
		// Each share button follows the same pattern: forward the current recipe if a share
		// listener is set, then send its analytics event regardless.
		tvPinit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(mShareRecipeListener != null)
					mShareRecipeListener.onShareRecipeViaPinterest(mRecipe);
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "pinit_clicked", 0L);
			}
		});

		TextView tvEmail = (TextView)findViewById(R.id.btnEmail);
		// Like the log-as-eaten button, the email button's visibility is decided once here.
		if(AppUtils.isEmailClientAvailable())
		{
			tvEmail.setVisibility(View.VISIBLE);
			tvEmail.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if(mShareRecipeListener != null)
						mShareRecipeListener.onShareRecipeViaEmail(mRecipe);
					GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "send_email_clicked", 0L);
				}
			});
		}
		else
		{
			tvEmail.setVisibility(View.GONE);
		}

		TextView tvSms = (TextView)findViewById(R.id.btnSms);
		tvSms.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(mShareRecipeListener != null)
					mShareRecipeListener.onShareRecipeViaSMS(mRecipe);
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "send_text_clicked", 0L);
			}
		});

		TextView tvFacebook = (TextView)findViewById(R.id.btnFacebook);
		tvFacebook.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(mShareRecipeListener != null)
					mShareRecipeListener.onShareRecipeViaFacebook(mRecipe);
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "recommend_clicked", 0L);
			}
		});

		TextView tvGooglePlus = (TextView)findViewById(R.id.btnGooglePlus);
		tvGooglePlus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(mShareRecipeListener != null)
					mShareRecipeListener.onShareRecipeViaGooglePlus(mRecipe);
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "send_google_plus_clicked", 0L);
			}
		});

		TextView tvMore = (TextView)findViewById(R.id.btnMore);
		tvMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mShareRecipeListener != null)
					mShareRecipeListener.onShareRecipeViaMore(mRecipe);
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "more_clicked", 0L);
			}
		});

		// Whether prev and next are enabled is controlled from outside through
		// setRecipeNavigation; the clicks only notify the navigation listener.
		mPrevRecipeBtn = (Button)findViewById(R.id.btn_prev);
		mPrevRecipeBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mRecipeViewNavigationListener != null)
					mRecipeViewNavigationListener.onPrevRecipe();
			}
		});

		mNextRecipeBtn = (Button)findViewById(R.id.btn_next);
		mNextRecipeBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mRecipeViewNavigationListener != null)
					mRecipeViewNavigationListener.onNextRecipe();
			}
		});

		mLoadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_show);
	}

	/**
	 * Each setter replaces the stored listener; passing null makes the matching actions do
	 * nothing.
	 */
	public void setRecipeViewListener(RecipeViewListener recipeViewListener)
	{
		mRecipeViewListener = recipeViewListener;
	}

	public void setRecipeViewNavigationListener(RecipeViewNavigationListener recipeViewNavigationListener)
	{
		mRecipeViewNavigationListener = recipeViewNavigationListener;
	}

	public void setShareRecipeListener(ShareTypePopup.ShareRecipeListener shareRecipeListener)
	{
		this.mShareRecipeListener = shareRecipeListener;
	}

	/**
	 *  When recipe.isBookmarked() == true and the user is logged in,
	 * 'tvBookmarked' is set to display the remove button, else
	 * 'tvBookmarked' is set to display the save button.
	 */
	private void updateBookmarkState(RecipeModel recipe)
	{
		if(recipe.isBookmarked() && AppContext.getInstance().isUserLoggedIn())
		{
			// Only the text and the left drawable change; the zeros leave the top, right and
			// bottom drawables empty.
			TextView tvBookmarked = (TextView) findViewById(R.id.tvBookmarked);
			tvBookmarked.setText(getResources().getString(R.string.remove_tablet));
			tvBookmarked.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_remove, 0, 0, 0);
		}
		else
		{
			TextView tvBookmarked = (TextView) findViewById(R.id.tvBookmarked);
			tvBookmarked.setText(getResources().getString(R.string.save_tablet));
			tvBookmarked.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add, 0, 0, 0);
		}
	}

	/**
	 * Expects a non-null recipe with non-null ingredient lines, and replaces both adapters,
	 * labels, the bookmark state, tab captions, the source icon, the image and the list state for
	 * the new recipe.
	 */
	@SuppressWarnings("deprecation")
	public void setRecipe(final RecipeModel recipe)
	{
		mRecipe = recipe;
		mIngredientsAdapter = new IngredientsAdapter(getContext(), mRecipe);
		mNutrientsAdapter = new NutrientsAdapter(getContext(), mRecipe);

		//update recipe label
		mTitleLabel.setText(mRecipe.getLabel());

		//update recipe source
		mSourceTextView.setText(mRecipe.getSource());
		updateBookmarkState(recipe);

		//update buttons
		int ingredientsCount = mRecipe.getIngredientLines().size();
		// A recipe with 5 ingredient lines gets a caption of "5 " followed by the ingredients
		// button string.
		mIngredientsRadioBtn.setText(String.valueOf(ingredientsCount) + " " + getContext().getString(R.string.ing_btn_txt));
		String caloriesPerServing = DecimalUtil.getSignificantValue(mRecipe.getCaloriesPerServing());
		mNutritionRadioBtn.setText(caloriesPerServing + " " + getContext().getString(R.string.cal_btn_txt));

		//load the recipe source icon and show it next to the source text; the previous recipe's
		//request is cleared first, so that its late icon is not shown next to this recipe
		Glide.with(this).clear(mSourceIconTarget);
		// The new target is stored so that the clear at the start of the next setRecipe reaches
		// this request.
		mSourceIconTarget = Glide.with(this)
				.asBitmap()
				.load(mRecipe.getSourceImage())
				.into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
						//bail if the resource is null
						if (resource == null)
							return;

						//calculate the new width and height (MAX_ICON_WIDTH_HEIGHT px max)
						int newWidth = Math.min(resource.getWidth(), MAX_ICON_WIDTH_HEIGHT);
						// Both sides are only ever shrunk, never enlarged, so an 18x12 icon keeps
						// its size.
						int newHeight = Math.min(resource.getHeight(), MAX_ICON_WIDTH_HEIGHT);

						//resize the bitmap and then set it as the drawable
						BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(resource, newWidth, newHeight, false));
						mSourceTextView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
					}

					// Nothing is set on failure, so the text has no source icon.
					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable) {

					}

					// Clearing the request removes the icon, whose bitmap may be the loader's own
					// when it needed no scaling.
					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
						mSourceTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					}
				});

		//load the recipe image
		Glide.with(mRecipeImageView).load(mRecipe.getImage()).into(mRecipeImageView);

		//update recipe lists
		// Each new recipe starts on the ingredients tab and list with the footer attached once.
		mAdapterTabRadioGroup.check(R.id.btn_recipeIngredients);
		mExpandableListView.setAdapter(mIngredientsAdapter);
		// Removing before adding covers both a footer left by the previous recipe and one just
		// added by the tab listener when check() switched tabs, leaving exactly one attached.
		mExpandableListView.removeFooterView(mRecipeFooterView);
		mExpandableListView.addFooterView(mRecipeFooterView);
		// This listener captures the recipe parameter rather than reading mRecipe, and is replaced
		// on every setRecipe call.
		mInstructionsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtils.openLink(getContext(), recipe.getSourceUrl());
			}
		});
	}

	public void setRecipeNavigation(boolean hasPrevRecipe, boolean hasNextRecipe)
	{
		// Passing false for either flag disables that button, so the first and last recipes cannot
		// navigate past the ends.
		mPrevRecipeBtn.setEnabled(hasPrevRecipe);
		mNextRecipeBtn.setEnabled(hasNextRecipe);
	}

	/**
	 * Public entry points that forward to the view listener and do nothing when none is set; the
	 * image and source clicks route through here.
	 */
	public void onGoToRecipeHtml(RecipeModel recipe)
	{
		if(mRecipeViewListener != null)
			mRecipeViewListener.onGoToRecipeHtml(recipe);
	}

	public void onAddRemoveBookmark(RecipeModel recipe)
	{
		if(mRecipeViewListener != null)
			mRecipeViewListener.onAddRemoveBookmark(recipe);
	}

	public void onLogRecipeAsEaten(RecipeModel recipe)
	{
		if(mRecipeViewListener != null)
			mRecipeViewListener.onLogRecipeAsEaten(recipe);
	}
}
