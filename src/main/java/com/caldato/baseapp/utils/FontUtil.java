/*
 * Loads typefaces from the app's assets through one private helper that creates a new Typeface on
 * each call, using the App singleton's context. The six public getters store their result in a
 * static field on first use, so later calls return the same object. The seven private getters load
 * the asset again on every call.
 */
package com.caldato.baseapp.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.caldato.baseapp.App;

public class FontUtil {

    /**
     * Cached typefaces stay null until their getter first runs, and because they are static they
     * last for the whole process.
     */
    private static Typeface _arialTypeface;
	private static Typeface _arialBoldTypeface;
	private static Typeface _arialItalicTypeface;

	private static Typeface _georgiaTypeface;
	private static Typeface _georgiaBoldTypeface;
	private static Typeface _georgiaItalicTypeface;

	public static Typeface getArial() {
		if (_arialTypeface == null) {
			// Creating a Typeface reads the font file from assets, which is why the result is kept
			// and reused.
			_arialTypeface = getTypeface(App.getInstance(), "arial/ARIAL.TTF");
		}
		return _arialTypeface;
	}

	public static Typeface getArialbd() {
		if (_arialBoldTypeface == null) {
			_arialBoldTypeface = getTypeface(App.getInstance(), "arial/ARIALBD.TTF");
		}
		return _arialBoldTypeface;
	}
	
	public static Typeface getAriali() {
		if (_arialItalicTypeface == null) {
			_arialItalicTypeface = getTypeface(App.getInstance(), "arial/ARIALI.TTF");
		}
		return _arialItalicTypeface;
	}

	public static Typeface getGeorgia() {
		if (_georgiaTypeface == null) {
			_georgiaTypeface = getTypeface(App.getInstance(), "georgia/georgia.ttf");
		}
		return _georgiaTypeface;
	}

	public static Typeface getGeorgiab() {
		if (_georgiaBoldTypeface == null) {
			_georgiaBoldTypeface = getTypeface(App.getInstance(), "georgia/georgiab.ttf");
		}
		return _georgiaBoldTypeface;
	}

	public static Typeface getGeorgiai() {
		if (_georgiaItalicTypeface == null) {
			_georgiaItalicTypeface = getTypeface(App.getInstance(), "georgia/georgiai.ttf");
		}
		return _georgiaItalicTypeface;
	}
	
	/**
	 * Nothing is cached here: each call builds a new Typeface from the asset.
	 */
	private static Typeface getArialbi() {
		return getTypeface(App.getInstance(), "arial/ARIALBI.TTF");
	}

	private static Typeface getArialn() {
		return getTypeface(App.getInstance(), "arial/ARIALN.TTF");
	}

	private static Typeface getArialnb() {
		return getTypeface(App.getInstance(), "arial/ARIALNB.TTF");
	}

	private static Typeface getArialnbi() {
		return getTypeface(App.getInstance(), "arial/ARIALNBI.TTF");
	}

	private static Typeface getArialni() {
		return getTypeface(App.getInstance(), "arial/ARIALNI.TTF");
	}

	private static Typeface getArialk() {
		return getTypeface(App.getInstance(), "arial/ARIALK.TTF");
	}

	private static Typeface getGeorgiaz() {
		return getTypeface(App.getInstance(), "georgia/georgiaz.ttf");
	}

	/**
	 * Return a new Typeface object, given the typeface asset name. These fonts
	 * installed as assets: Arial: arial/ARIAL.TTF (normal), arial/ARIALBD.TTF
	 * (bold), arial/ARIALI.TTF (italic), arial/ARIALBI.TTF (bold-italic),
	 * arial/ARIALN.TTF (normal - Narrow font), arial/ARIALNB.TTF (bold -
	 * Narrow font), arial/ARIALNI.TTF (italic - Narrow font),
	 * arial/ARIALNBI.TTF (bold-italic - Narrow font), arial/ARIALK.TTF (normal
	 * - very condensed) Georgia: georgia/georgia.ttf (normal),
	 * georgia/georgiab.ttf (bold), georgia/georgiai.ttf (italic),
	 * georgia/georgiaz.ttf (bold-italic - serif)
	 */
	private static Typeface getTypeface(Context context, String assetName) {
		// Asset names are paths relative to the assets folder. The same name gives a fresh object
		// on every call, so any reuse has to come from the caller.
		return Typeface.createFromAsset(context.getAssets(), assetName);
	}

}
