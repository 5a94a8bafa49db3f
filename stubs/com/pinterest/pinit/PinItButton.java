/*
 * Stand-in for Pinterest's PinItButton in this build: a click hands the pin on with an
 * ACTION_SEND intent (text/plain; the page URL as EXTRA_TEXT, the image URL and the description
 * as the extras "image_url" and "description").
 */
package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class PinItButton extends View {
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String EXTRA_DESCRIPTION = "description";

    private String mUrl;
    private String mImageUrl;
    private String mDescription;

    public PinItButton(Context context) {
        super(context);
    }

    public static void setPartnerId(String partnerId) {
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mUrl);
        intent.putExtra(EXTRA_IMAGE_URL, mImageUrl);
        intent.putExtra(EXTRA_DESCRIPTION, mDescription);
        getContext().startActivity(intent);
        return true;
    }
}
