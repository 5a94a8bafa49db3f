package com.caldato.baseapp.fragments;

/**
 * The ways to sign in or sign up.
 */
public enum SignInUpWays {
    CREDENTIALS, FACEBOOK, GOOGLE_PLUS
}
