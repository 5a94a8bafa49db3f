/*
 * Provides a view that prompts the user to sign in or sign up to save recipes. Each button logs an
 * analytics event and then starts SignInActivity or SignUpActivity from this view's context. All
 * three constructors share one init, so the view is built the same way from code or from XML.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.SignInActivity;
import com.caldato.baseapp.SignUpActivity;
import com.caldato.baseapp.utils.FontUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

/**
 * The Class SignInUpPopupView. Popup view offering sign in and sign up.
 */
public class SignInUpPopupView extends RelativeLayout {

	public SignInUpPopupView(Context context) {
		super(context);
		init();
	}

	public SignInUpPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignInUpPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Inflate the popup layout and wire up the sign in / sign up buttons
	 */
	private void init() {
		// Inflated with a null root, so the layout's own root layout_ attributes are dropped and
		// addView gives it default parameters.
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.sign_in_up_popup, null);
		addView(mainView);

        TextView tvSaveRecipes = ((TextView)findViewById(R.id.tvSaveRecipesYouLove));
        // Only the headline text uses the Georgia typeface from FontUtil, and the buttons keep
        // their own fonts.
        tvSaveRecipes.setTypeface(FontUtil.getGeorgia());

        Button btnSignIn = ((Button)findViewById(R.id.btnSignIn));
        btnSignIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent before the activity starts, so a click is logged even if the
                // launch fails.
                GoogleAnalyticsHelper.sendEvent("AndroidApp", "sign_in_up_popup", "sign_in_clicked", 0L);
                Intent signInIntent = new Intent(getContext(), SignInActivity.class);
                getContext().startActivity(signInIntent);
            }
        });

        Button btnSignUp = ((Button)findViewById(R.id.btnSignUp));
        btnSignUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsHelper.sendEvent("AndroidApp", "sign_in_up_popup", "sign_up_clicked", 0L);
                Intent signUpIntent = new Intent(getContext(), SignUpActivity.class);
                getContext().startActivity(signUpIntent);
            }
        });
	}
}
