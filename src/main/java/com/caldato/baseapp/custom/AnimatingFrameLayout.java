/*
 * Frame layout that fades itself in or out as its visibility changes. It uses two fade animations
 * that are loaded once at construction and can be replaced through the setters. The no-argument
 * show and hide act only when the visibility would change, then call the boolean forms, which
 * start the animation before setting VISIBLE or GONE.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.caldato.baseapp.R;

public class AnimatingFrameLayout extends FrameLayout {
	Animation mInAnimation;
	Animation mOutAnimation;
	
	public AnimatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimations ();
	}

	public AnimatingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations ();
	}

	public AnimatingFrameLayout(Context context) {
		super(context);
		initAnimations ();
	}
	
	/**
	 * Every constructor calls this, so both animations exist before show or hide can run.
	 */
	private void initAnimations () {
		mInAnimation = AnimationUtils.loadAnimation(getContext (), R.anim.fade_show);		
		mOutAnimation = AnimationUtils.loadAnimation(getContext (), R.anim.fade_hide);	
	}

	public void show ()
	{
		// The guard stops a second call on an already shown layout from replaying the fade-in.
		if (isVisible ())
			return;
		
		show(true);
	}
	
	public void show (boolean animate)
	{
		if (animate)
			startAnimation(mInAnimation);

		setVisibility(View.VISIBLE);
	}

	public void hide ()
	{
		if (!isVisible ())
			return;
		
		hide(true);
	}
	
	public void hide (boolean animate)
	{
		if (animate)
			startAnimation(mOutAnimation);
		
		setVisibility(View.GONE);
	}
	
	public boolean isVisible ()
	{
		// INVISIBLE counts as not visible, so hide() returns early for it while show() fades it
		// in.
		return getVisibility () == View.VISIBLE;
	}
	
	public void setInAnimation (Animation in)
	{
		mInAnimation = in;
	}

	public void setOutAnimation (Animation out)
	{
		mOutAnimation = out;
	}
	
}
