package com.caldato.baseapp.utils;

import android.os.Bundle;
import android.os.Parcel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DecimalUtil {

    public static final String FMT_TWO_DOTS = "###,##0.00";
    public static final String FMT_ONE_DOT = "###,##0.0";
    public static final String FMT_NO_DOTS = "###,##0";
    /**
     * 12 significant digits with HALF_UP, used to strip binary noise from doubles before scaling.
     */
    private static MathContext sMC = new MathContext(12, RoundingMode.HALF_UP);

    /**
     * Always returns scale 2. For example, 1.005 is stored as 1.00499999…, which rounds to
     * 1.00500000000 at 12 digits and then to 1.01.
     */
    public static BigDecimal getDecimal(double d) {
        BigDecimal dec = new BigDecimal(d);
        dec = dec.round(sMC);
        dec = dec.setScale(2, RoundingMode.HALF_UP);
        return dec;
    }

    public static void writeToParcel(BigDecimal value, Parcel p) {
        p.writeString(value != null ? value.toPlainString() : null);
    }

    /**
     * Returns null when the parcel itself is null or the value was written as null.
     */
    public static BigDecimal readFromParcel(Parcel p) {
        BigDecimal value = null;
        String s = p != null ? p.readString() : null;
        if (s != null) {
            value = new BigDecimal(s);
        }
        return value;
    }

    public static void writeToBundle(BigDecimal value, Bundle bundle, String key) {
        bundle.putString(key, value != null ? value.toPlainString() : null);
    }

    /**
     * Returns null when the key is absent or was written as null.
     */
    public static BigDecimal readFromBundle(Bundle bundle, String key) {
        BigDecimal value = null;
        String s = bundle.getString(key);
        if (s != null) {
            value = new BigDecimal(s);
        }
        return value;
    }

    public static DecimalFormat createDecimalFormatter() {
        return createDecimalFormatter(FMT_TWO_DOTS);
    }

    public static DecimalFormat createDecimalFormatter(String fmtString) {
        DecimalFormat fmt = new DecimalFormat(fmtString);
        // parse() then yields BigDecimal instead of Long or Double.
        fmt.setParseBigDecimal(true);
        return fmt;
    }

    /**
     * Current implementation: if the non-significant portion of the value is less than 5% then it is considered non-significant.
     */
    public static String getSignificantValue(final double d) {
        // Separators are fixed to '.' and ',' regardless of the device locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        // At most one decimal, and none for a whole number.
        DecimalFormat fmt = createDecimalFormatter("###,##0.#");
        fmt.setDecimalFormatSymbols(symbols);
        int i = (int) Math.round(d);
        // The ratio is negative when d rounds up, so those values take the integer branch. When d
        // is 0 the ratio is NaN, the comparison is false, and the result is "0". For example, 10.4
        // gives 0.4/10.4 ≈ 0.038 < 0.05, so the result is "10", and 1.3 gives 0.3/1.3 ≈ 0.23, so
        // the result is "1.3".
        double nonSignificantRatio = (d - i) / d;
        boolean hasSignificant = nonSignificantRatio >= 0.05;
        return (hasSignificant) ? fmt.format(d) : fmt.format(i);
    }

}
