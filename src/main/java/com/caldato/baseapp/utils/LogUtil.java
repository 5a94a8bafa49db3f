/*
 * Accepts log strings and discards them, because log has an empty body.
 */
package com.caldato.baseapp.utils;

public class LogUtil {

    private LogUtil() {
    }

    public static void log(String s) {
    }


}
