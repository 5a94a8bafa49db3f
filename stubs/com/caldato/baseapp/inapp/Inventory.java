/*
 * Stand-in for the Google Play in-app billing helper's Inventory in this build: it never holds a
 * purchase.
 */
package com.caldato.baseapp.inapp;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
