/*
 * Shows a popup for editing the filters held by AppContext: a calorie range, a maximum ingredient
 * count, and the diet and restriction checkbox lists. loadState copies the filter objects from
 * AppContext into fields. refresh pushes them into the three text fields and the grid adapter.
 * Text watchers write each edit back into those objects, and saveState hands them to AppContext
 * when Done is pressed and on pause. While a text field is being edited, the dialog may jump near
 * the top of the screen so the keyboard does not cover it, and it returns to its stored position
 * when editing ends.
 */
package com.caldato.baseapp.dialogs;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.fragment.app.FragmentManager;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.adapters.RefineAdapter;
import com.caldato.baseapp.custom.CancelableEditText;
import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DisplayUtil;

import java.util.List;

/**
 * isOK reports whether the dialog was closed with Done, as opposed to the refine button or any
 * other dismissal.
 */
public class RefineDialog extends PopupDialog implements RefineAdapter.RefineSelectedListener{
	private static final String KEY_POSITION = "position";
	private static final String KEY_SHOW_DIALOG_ON_TOP = "show_dialog_on_top";
    private View mClearBtn;
    private CancelableEditText mCaloriesFromFilterET;
    private CancelableEditText mCaloriesToFilterET;
    private CancelableEditText mIngredientsFilterET;
    private CaloriesRefineItem mCaloriesRefineItem;
    private IngredientsRefineItem mIngredientsRefineItem;
    private List<CheckBoxRefineItem> mDietList;
    private List<CheckBoxRefineItem> mRestrictionsList;
    private RefineAdapter _refineAdapter;

    /**
     * Requested dialog position. It is kept across recreation through onSaveInstanceState and
     * replaced by (0,0) when nothing set it.
     */
    private Point position;
	private boolean mIsShowDialogOnTop;
	/**
	 * Computed once in onActivityCreated. When true, the dialog never moves to the top for the
	 * keyboard.
	 */
	private boolean mHasEnoughSpaceForKeyboard;
    /**
     * Set only by the Done button and reset to false in onActivityCreated.
     */
    private boolean mIsOK=false;

    public RefineDialog()
	{
    	super();
    	Bundle args = new Bundle();
    	// The transparent background colour is passed to the base dialog through the fragment
    	// arguments.
    	args.putInt("ARG_BACKGROUND_COLOR", Color.TRANSPARENT);
    	setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// The adapter is created here because getPreparedDialogView attaches it to the grid, and
		// refresh later fills it.
		_refineAdapter=new RefineAdapter(getActivity());
		_refineAdapter.setListener(this);
		
		if (savedInstanceState!=null)
		{
			position = savedInstanceState.getParcelable(KEY_POSITION);
			mIsShowDialogOnTop = savedInstanceState.getBoolean(KEY_SHOW_DIALOG_ON_TOP, false);
		}
		// On a fresh start this keeps a position already set by show(manager, tag, pos). The
		// fallback ensures that updateDialogPostion always has a point to read.
		if (position == null)
    	{
    		position = new Point(0, 0);
    	}
    }
	
	
    @Override
	public void onPause()
    {
		super.onPause();
		// Edits are saved on every pause, so they reach AppContext even when the dialog is closed
		// without Done.
		saveState();
    }
    
    @Override
    public View getPreparedDialogView(LayoutInflater inflater) {
		View dialogView = inflater.inflate(R.layout.refine_dialog, null);
		GridView list = (GridView)dialogView.findViewById(R.id.items_list); 
		list.setAdapter(_refineAdapter);

		((Button)dialogView.findViewById(R.id.button_done)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveState();
                mIsOK=true;
				dismiss();
			}
		});
		
		
		mClearBtn = dialogView.findViewById(R.id.button_clear); 
		mClearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppContext.getInstance().clearAllFilters();
				loadState();
				refresh();
			}
		});
		
		
		mCaloriesFromFilterET = ((CancelableEditText)dialogView.findViewById(R.id.et_calories_from));
		mCaloriesFromFilterET.setListener(mFilterEditListener);
		// Turning off the field's own state saving stops it from restoring old text after
		// recreation. That text would fire afterTextChanged and overwrite the filter before
		// refresh sets the loaded value.
		mCaloriesFromFilterET.setSaveEnabled(false);
		mCaloriesFromFilterET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The filter object is updated on every text change, so the clear button and
				// saveState always see the current value.
				mCaloriesRefineItem.setMinCalories( AppUtils.tryParseInt(mCaloriesFromFilterET.getText().toString()) );
				refreshClearBtnState();
			}
		});
		
		mCaloriesToFilterET = ((CancelableEditText)dialogView.findViewById(R.id.et_calories_to));
		mCaloriesToFilterET.setListener(mFilterEditListener);
		mCaloriesToFilterET.setSaveEnabled(false);
		mCaloriesToFilterET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mCaloriesRefineItem.setMaxCalories( AppUtils.tryParseInt(mCaloriesToFilterET.getText().toString()) );
				refreshClearBtnState();
			}
		});
		
		mIngredientsFilterET = ((CancelableEditText)dialogView.findViewById(R.id.et_ingredients_up_to));
		mIngredientsFilterET.setListener(mFilterEditListener);
		mIngredientsFilterET.setSaveEnabled(false);
		mIngredientsFilterET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mIngredientsRefineItem.setMaxIngredientsCount( AppUtils.tryParseInt(mIngredientsFilterET.getText().toString()) );
				refreshClearBtnState();
			}
		});
		// Closes without setting mIsOK, so isOK stays false, although onPause still saves the
		// edits.
		dialogView.findViewById(R.id.btn_refine_filters).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return dialogView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Point size = DisplayUtil.getScreenSize(getActivity());
		// the screen must be taller than 720dp to keep the dialog in place while the keyboard is shown
    	mHasEnoughSpaceForKeyboard = size.y > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 720, getResources().getDisplayMetrics());
    		
    	updateDialogPostion();
    	
    	
		// refresh needs both the views from getPreparedDialogView and the filter objects from
		// loadState, so loadState must run first.
		mIsOK=false;
		loadState();
		refresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_POSITION, position);
		outState.putBoolean(KEY_SHOW_DIALOG_ON_TOP, mIsShowDialogOnTop);
	}

	private void refresh() {
		refreshClearBtnState();
		
		// Zero or negative values show as an empty field. For example, a minimum of 0 leaves the
		// field blank, and a minimum of 250 shows "250".
		mCaloriesFromFilterET.setText(mCaloriesRefineItem.getMinCalories() > 0 ? String.valueOf(mCaloriesRefineItem.getMinCalories()) : null);
		mCaloriesToFilterET.setText(mCaloriesRefineItem.getMaxCalories() > 0 ? String.valueOf(mCaloriesRefineItem.getMaxCalories()) : null);
		mIngredientsFilterET.setText(mIngredientsRefineItem.getMaxIngredientsCount() > 0 ? String.valueOf(mIngredientsRefineItem.getMaxIngredientsCount()) : null);
		_refineAdapter.setFilters(mDietList, mRestrictionsList);
	}

	/**
	 * GONE also frees the button's layout space, unlike INVISIBLE.
	 */
	private void refreshClearBtnState() {
		if(hasSelectedFilters())
			mClearBtn.setVisibility(View.VISIBLE);
		else
			mClearBtn.setVisibility(View.GONE);
	}

	/**
	 * Re-reads every filter from AppContext. The clear button relies on this after clearAllFilters
	 * so that the fields and the grid show the cleared values.
	 */
	private void loadState(){
		mCaloriesRefineItem = AppContext.getInstance().getCaloriesFilter();
		mIngredientsRefineItem = AppContext.getInstance().getIngredientsFilter();
		mDietList = AppContext.getInstance().getDietFilter();
		mRestrictionsList = AppContext.getInstance().getRestrictionsFilter();
	}
	
	private void saveState(){
		AppContext.getInstance().setCaloriesFilter(mCaloriesRefineItem);
		AppContext.getInstance().setIngredientsFilter(mIngredientsRefineItem);
		AppContext.getInstance().setDietFilter(mDietList);
		AppContext.getInstance().setRestrictionsFilter(mRestrictionsList);
	}
	
    public boolean isOK(){
    	return mIsOK;
    }
	
    /**
     * All four filter fields must be loaded first. The method returns on the first selected item,
     * checking calories, then ingredients, then restrictions, then diet.
     */
    private boolean hasSelectedFilters(){
		if(mCaloriesRefineItem.isSelected())
			return true;
		if(mIngredientsRefineItem.isSelected())
			return true;
		for (CheckBoxRefineItem item : mRestrictionsList)
			if(item.isSelected())
				return true;
		for (CheckBoxRefineItem item : mDietList)
			if(item.isSelected())
				return true;
		
		return false;
	}

	/**
	 * Called by the adapter for a checkbox item. Only the clear button's visibility is recomputed
	 * here.
	 */
	@Override
	public void refineSelected(CheckBoxRefineItem item) {
		refreshClearBtnState();
		
	}
	
	public void show(FragmentManager manager, String tag, Point pos)
	{
		super.show(manager, tag);
		// The point is copied, so later changes to the caller's Point do not move the dialog. It
		// is applied in onActivityCreated through updateDialogPostion.
		position = new Point(pos);
	}
	
	/**
	 * While the dialog is held at the top on a short screen, the new point is only stored. It is
	 * used once editing ends.
	 */
	public void updatePosition(Point pos)
    {
    	//updating position
    	position = new Point(pos);
    	updateDialogPostion();
    }

	private void updateDialogPostion() {
		// The stored position is used unless the dialog was moved to the top and the screen is
		// 720dp or shorter. In that case it is placed at x 0 and 50dp down, which is 150px at
		// density 3.
		if (!mIsShowDialogOnTop || mHasEnoughSpaceForKeyboard)
    	{
    		setDialogPosition(position.x, position.y);
    	}
    	else
    	{
    		int yPoz = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
    		setDialogPosition(0, yPoz);
    	}
		
	}
    
    /**
     * Shared by all three text fields. Starting an edit may move the dialog up, and cancelling or
     * accepting moves it back.
     */
    private CancelableEditText.CancelableEditTextListener mFilterEditListener = new CancelableEditText.CancelableEditTextListener() {
		
		@Override
		public void onCancelableEditTextEditingStarted() {
			showDialogOnTopIfNeed(true);
		}
		
		@Override
		public void onCancelableEditTextEditingCanceled() {
			showDialogOnTopIfNeed(false);
		}
		
		@Override
		public void onCancelableEditTextAccepted() {
			showDialogOnTopIfNeed(false);
		}
	};
	
	/**
	 * Moving up happens only if the stored y is at least 135dp. At density 2 that is 270px, so y
	 * 200 stays put and y 400 moves. Moving down happens only if the dialog is currently up. Both
	 * guards make repeated calls do nothing.
	 */
	private void showDialogOnTopIfNeed(boolean isEnabled) {
		if (isEnabled)
		{
			if (!mIsShowDialogOnTop)
			{
	    		int SHOW_TO_TOP_Y_POZ = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, getResources().getDisplayMetrics()));

				int yPoz = position.y;
				
				if (yPoz < SHOW_TO_TOP_Y_POZ)
					return;
				
				//showing
				mIsShowDialogOnTop = true;
				updateDialogPostion();
			}
		}
		else
		{
			if (mIsShowDialogOnTop)
			{
				//hiding
				mIsShowDialogOnTop = false;
				updateDialogPostion();
			}

		}
	}
}
