package me.brireza.ecotrophies.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Formatters {
    private Formatters() {}

    /** A number as players read it: grouped thousands and at most two decimals, e.g. 1,234.5. */
    public static String number(double value) {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }
}
