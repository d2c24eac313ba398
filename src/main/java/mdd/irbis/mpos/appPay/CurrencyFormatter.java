package mdd.irbis.mpos.appPay;

import mdd.irbis.libs.utils.FormatUtils;

public class CurrencyFormatter {

    /**
     * Formats an amount given in minor units with the currency's exponent: "150" with exponent 2
     * gives "1.50", "123456" gives "1 234.56".
     */
    public static String formatAmount(String minorUnits, int exponent) {
        String digits = FormatUtils.getClearAmount(minorUnits);
        // An exponent of 0 or less gives no fractional part.
        if (exponent <= 0)
            return FormatUtils.getFormatAmount(digits, 0);

        // Padded to at least exponent + 1 digits so there is always a whole part: "5" with
        // exponent 2 becomes "005" and gives "0.05".
        digits = FormatUtils.getLeftFormatZero(digits, Math.max(digits.length(), exponent + 1));
        int pointPos = digits.length() - exponent;
        return FormatUtils.getFormatAmount(digits.substring(0, pointPos) + "." + digits.substring(pointPos), exponent);
    }
}
