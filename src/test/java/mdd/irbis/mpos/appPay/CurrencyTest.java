/*
 * Checks CurrencyHolder, which reads base and per-id currency data from JSON and keeps its last
 * good data when given text that is not JSON. It also checks CurrencyFormatter, which treats
 * digits as minor units: it puts the point exponent places from the right, groups thousands with
 * spaces, and fills empty input with zeros ("" with exponent 3 → 0.000).
 */
package mdd.irbis.mpos.appPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

    /**
     * The base is 643 with exponent 0, while 933 has exponent 2.
     */
    private static final String TWO_CURRENCIES = "{\"currencyBaseId\":643,\"currencyMap\":{"
            + "\"933\":{\"currencyCode\":\"BYN\",\"currencyExponent\":2,\"currencyId\":933,\"currencyName\":\"Белорусский рубль\"},"
            + "\"643\":{\"currencyCode\":\"RUB\",\"currencyExponent\":0,\"currencyId\":643,\"currencyName\":\"Российский рубль\"}}}";

    @Test
    public void holderReadsStoredJsonAndKeepsItOnBadJson() {
        CurrencyHolder.load(TWO_CURRENCIES);
        CurrencyHolder holder = CurrencyHolder.getInstance();
        assertEquals(Integer.valueOf(643), holder.getCurrencyBaseId());
        assertEquals("RUB", holder.getCurrencyBaseCode());
        assertEquals(0, holder.getCurrencyBaseExponent());
        assertEquals("BYN", holder.getCurrencyCodeById(933));
        assertEquals(2, holder.getCurrencyExponentById(933));
        // An id that is not in the map gives null.
        assertNull(holder.getCurrencyCodeById(840));

        CurrencyHolder.load("not json");
        assertEquals("RUB", CurrencyHolder.getInstance().getCurrencyBaseCode());
    }

    @Test
    public void formatterPlacesThePointByExponent() {
        assertEquals("1.50", CurrencyFormatter.formatAmount("150", 2));
        assertEquals("0.05", CurrencyFormatter.formatAmount("5", 2));
        assertEquals("1 234 567.89", CurrencyFormatter.formatAmount("123456789", 2));
        assertEquals("1 500", CurrencyFormatter.formatAmount("1500", 0));
        assertEquals("0.000", CurrencyFormatter.formatAmount("", 3));
    }
}
