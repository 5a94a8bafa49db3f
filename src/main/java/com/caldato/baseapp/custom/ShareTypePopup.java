/*
 * Shows a popup of share targets for one recipe. Each button dismisses the popup, passes the
 * stored recipe to the matching ShareRecipeListener method if a listener is set, and logs an
 * analytics event. The caller sets the listener and the recipe before showing the popup. Whatever
 * recipe is stored at click time, null included, is what gets passed on. The email option is shown
 * only when AppUtils reports an email client.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Class ShareTypePopup.
 */
public class ShareTypePopup extends PopupWindow {

	/**
	 * Inner Listener for communication with a parent
	 */
	public interface ShareRecipeListener {

        /**
         * Share recipe via Google Plus.
         */
        public void onShareRecipeViaGooglePlus(RecipeModel recipe);

		/**
		 * Share recipe via Pinterest
		 * @param recipe 
		 */
		public void onShareRecipeViaPinterest(RecipeModel recipe);
		
		/**
		 * Share recipe via Email
		 * @param recipe 
		 */
		public void onShareRecipeViaEmail(RecipeModel recipe);
		
		/**
		 * Share recipe via Facebook
		 * @param recipe 
		 */
		public void onShareRecipeViaFacebook(RecipeModel recipe);
		
		/**
		 * Share recipe via SMS
		 * @param recipe 
		 */
		public void onShareRecipeViaSMS(RecipeModel recipe);
		
		/**
		 * Share recipe via More
		 * @param recipe 
		 */
		public void onShareRecipeViaMore(RecipeModel recipe);
	}
	
	/**
	 * Optional: when it is null, clicks still dismiss the popup and log events but share nothing.
	 */
	private ShareRecipeListener listener;
	
	/**
	 * Passed unchanged to whichever share callback is clicked.
	 */
	private RecipeModel recipeModel;
	
	public void setListener(ShareRecipeListener listener) {
		this.listener = listener;
	}

	public void setRecipeModel(RecipeModel recipeModel) {
		this.recipeModel = recipeModel;
	}
	
	public ShareTypePopup(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Initialize the popup window
	 * @param context
	 */
	public void init(Context context) {
		// Inflated with no parent and used as the popup's whole content, which every findViewById
		// below searches.
		View mainView = LayoutInflater.from(context).inflate(R.layout.share_type_dialog, null);
		setContentView(mainView);

		// A background drawable is set because PopupWindow on older Android releases reacts to
		// outside touches only when it has a background, which setOutsideTouchable relies on.
		setBackgroundDrawable(new BitmapDrawable(context.getResources(), new InputStream() {
			@Override
			public int read() throws IOException {
				return 0;
			}
		}));
		setOutsideTouchable(true);
		setTouchable(true);
		
		TextView btnPinterest = (TextView)getContentView().findViewById(R.id.btnPinit);
		btnPinterest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the listener runs, so whatever the callback opens
				// is not covered by it.
				ShareTypePopup.this.dismiss();
				if(listener != null) {
					listener.onShareRecipeViaPinterest(recipeModel);
				}

				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "pinit_clicked", 0L);
			}
		});
		
		TextView btnEmail = (TextView)getContentView().findViewById(R.id.btnEmail);
		// Without an email client the button is hidden and gets no click handler.
		if(AppUtils.isEmailClientAvailable()) {
			btnEmail.setVisibility(View.VISIBLE);
			btnEmail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ShareTypePopup.this.dismiss();
					if(listener != null) {
						listener.onShareRecipeViaEmail(recipeModel);
					}

					GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "send_email_clicked", 0L);
				}
			});
		} else {
			btnEmail.setVisibility(View.GONE);
		}
		
		TextView btnSms = (TextView)getContentView().findViewById(R.id.btnSms);
		btnSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareTypePopup.this.dismiss();
				if(listener != null) {
					listener.onShareRecipeViaSMS(recipeModel);
				}

				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "send_text_clicked", 0L);
			}
		});

		TextView btnFacebook = (TextView)getContentView().findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareTypePopup.this.dismiss();
				if(listener != null) {
					listener.onShareRecipeViaFacebook(recipeModel);
				}

				// The analytics label for Facebook is "recommend_clicked", not a Facebook-specific
				// name.
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "recommend_clicked", 0L);
			}
		});

        TextView btnGooglePlus = (TextView)getContentView().findViewById(R.id.btnGooglePlus);
        btnGooglePlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareTypePopup.this.dismiss();
                if(listener != null) {
                    listener.onShareRecipeViaGooglePlus(recipeModel);
                }

                GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "send_google_plus_clicked", 0L);
            }
        });
		
		TextView btnMore = (TextView)getContentView().findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareTypePopup.this.dismiss();
				if(listener != null) {
					listener.onShareRecipeViaMore(recipeModel);
				}

				GoogleAnalyticsHelper.sendEvent("AndroidApp", "share_dialog", "more_clicked", 0L);
			}
		});
	}
}
