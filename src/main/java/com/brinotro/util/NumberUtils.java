package com.brinotro.util;

/**
 * Number text for receipts, tickets and amount fields.
 */
public final class NumberUtils {

    /**
     * Drops the zeros after the decimal point and the point itself when nothing is left after
     * it: "1.50" gives "1.5", "2.00" gives "2"; text without a point is returned as it is.
     */
    public static String stripTrailingZeros(String text) {
        if (text == null || text.indexOf('.') < 0)
            return text;
        int end = text.length();
        while (text.charAt(end - 1) == '0')
            end--;
        if (text.charAt(end - 1) == '.')
            end--;
        return text.substring(0, end);
    }

    /**
     * A number cell of a receipt line: the value formatted with format (trailing zeros dropped
     * when stripZeros is set, as for quantities), right-aligned in width columns.
     * format(1.5, "%.2f", true, 4) gives " 1.5".
     */
    public static String format(double value, String format, boolean stripZeros, Integer width) {
        String text = String.format(format, value);
        if (stripZeros)
            text = stripTrailingZeros(text);
        StringBuilder sb = new StringBuilder();
        // a null width pads nothing
        for (int i = text.length(); width != null && i < width; i++)
            sb.append(' ');
        return sb.append(text).toString();
    }

    /**
     * Rounds half up to the given number of decimals: round(2.345, 2) gives 2.35.
     */
    public static double round(double value, int decimals) {
        return new java.math.BigDecimal(Double.toString(value)).setScale(decimals, java.math.RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * The number in text, or defaultValue when text is empty or no number.
     */
    public static double parseDoubleOr(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
