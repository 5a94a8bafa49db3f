/*
 * Recipe tile that shows a recipe's label, source, bookmark marker and photo. setRecipeModel fills
 * the text and resets the image to a logo. loadIcon reads the model's image, so it must come after
 * setRecipeModel; it fetches the photo with Glide into a target kept in a field. Subclasses change
 * the layout by overriding getView, which init calls before looking up the child views, so an
 * overriding layout needs the same ids.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.sqlite.model.RecipeModel;

public class GalleryRecipeItem extends RelativeLayout {

    private ImageView mImageView;
    private TextView mRecipeLabel;
    private TextView mRecipeSource;
    private RecipeModel mRecipeModel;
    private CustomTarget<Bitmap> mIconTarget;

    private Animation mLoadAnimation;

    public GalleryRecipeItem(Context context) {
        super(context);
        init();
    }

    public GalleryRecipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryRecipeItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from each constructor before any subclass constructor body runs, and an override of
     * init runs here too.
     */
    protected void init() {
        addView(getView());
        mImageView = (ImageView) findViewById(com.caldato.baseapp.R.id.gal_image);
        mRecipeLabel = (TextView) findViewById(com.caldato.baseapp.R.id.gal_label);
        mRecipeSource = (TextView) findViewById(com.caldato.baseapp.R.id.gal_source);
        mLoadAnimation = AnimationUtils.loadAnimation(getContext(), com.caldato.baseapp.R.anim.fade_show);
    }

    protected View getView() {
        return LayoutInflater.from(getContext()).inflate(com.caldato.baseapp.R.layout.gallery_item, this, false);
    }

    public RecipeModel getRecipeModel() {
        return mRecipeModel;
    }

    public void setRecipeModel(RecipeModel model) {
        // Passing the same model again changes nothing, so the text, bookmark state and logo stay
        // as they are; passing null keeps the old model shown.
        if (model == null || mRecipeModel == model)
            return;

        mRecipeModel = model;
        mRecipeLabel.setText(model.getLabel());
        mRecipeSource.setText(mRecipeModel.getSource());

        // The bookmark marker shows only for a logged-in user, and when it does the label gets
        // three lines instead of two.
        if (model.isBookmarked() && AppContext.getInstance().isUserLoggedIn()) {
            findViewById(com.caldato.baseapp.R.id.ivBookmarked).setVisibility(VISIBLE);
            mRecipeLabel.setMaxLines(3);
        } else {
            findViewById(com.caldato.baseapp.R.id.ivBookmarked).setVisibility(GONE);
            mRecipeLabel.setMaxLines(2);
        }

        // Resetting to the logo means a recycled tile doesn't keep the previous recipe's photo
        // while the new one loads.
        setDefaultImage();
    }

    /**
     * Requires a model set first. Glide.with(this) ties the request to this view. The request of
     * the model this recycled view showed before is cleared, so its late photo can't replace this one.
     */
    public void loadIcon() {
        Glide.with(this).clear(mIconTarget);
        mIconTarget = Glide.with(this).asBitmap().load(mRecipeModel.getImage()).into(new CustomTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                mImageView.setImageBitmap(bitmap);
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each photo that arrives fades in with the single animation loaded in init.
                mImageView.startAnimation(mLoadAnimation);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // The cleared photo is released; the logo stands until a new one loads.
                setDefaultImage();
            }
        });
    }

    private void setDefaultImage() {
        // CENTER shows the logo at its own size, while photos switch to CENTER_CROP to fill the
        // frame.
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
        mImageView.setImageDrawable(getContext().getResources().getDrawable(com.caldato.baseapp.R.drawable.logo_edamam_circle_average));
    }

}
