package mdd.irbis.mpos.appPay;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * The currencies the terminal works with, read from the JSON stored under
 * IrbisConfig.CFG_CURRENCY_HOLDER: {"currencyBaseId":933,"currencyMap":{"933":{"currencyCode":"BYN",
 * "currencyExponent":2,"currencyId":933,"currencyName":"..."}}}.
 */
public class CurrencyHolder {

    /**
     * Until load succeeds the holder is empty: the base id is null, codes are null and exponents
     * are 0.
     */
    private static CurrencyHolder m_instance = new CurrencyHolder();

    private Integer m_currencyBaseId = null;
    private final HashMap<Integer, String>  m_codes     = new HashMap<Integer, String>();
    private final HashMap<Integer, Integer> m_exponents = new HashMap<Integer, Integer>();

    public static CurrencyHolder getInstance() {
        return m_instance;
    }

    /**
     * Replaces the held currencies with those of the JSON; invalid JSON is logged and the
     * currencies held before stay.
     */
    public static void load(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // The new holder is built on the side and published only at the end. A missing key or
            // a bad entry throws before the swap, so the currencies held before stay whole.
            CurrencyHolder holder = new CurrencyHolder();
            holder.m_currencyBaseId = root.getInt("currencyBaseId");
            JSONObject map = root.getJSONObject("currencyMap");
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                JSONObject cur = map.getJSONObject(keys.next());
                // If two entries share a currencyId, the later one read wins. The map key itself
                // is not used.
                holder.m_codes.put(cur.getInt("currencyId"), cur.getString("currencyCode"));
                holder.m_exponents.put(cur.getInt("currencyId"), cur.getInt("currencyExponent"));
            }
            m_instance = holder;
        } catch (Exception e) {
            LogUtils.LogException(e);
        }
    }

    public Integer getCurrencyBaseId() {
        return m_currencyBaseId;
    }

    public String getCurrencyBaseCode() {
        return getCurrencyCodeById(m_currencyBaseId);
    }

    public int getCurrencyBaseExponent() {
        return getCurrencyExponentById(m_currencyBaseId);
    }

    /** Null for a currency that is not held. */
    public String getCurrencyCodeById(Integer currencyId) {
        return m_codes.get(currencyId);
    }

    /** 0 for a currency that is not held. */
    public int getCurrencyExponentById(Integer currencyId) {
        Integer exponent = m_exponents.get(currencyId);
        // A null id or an unknown one gives 0, so amounts for it show no decimal point.
        return exponent != null ? exponent : 0;
    }
}
