/*
 * Holds integer constants for EMV tag identifiers, and each name ends with its tag's hex value.
 * Multi-byte tags are stored as their bytes read big-endian, so 0x9F66 stands for the bytes 9F 66.
 * Proprietary DFxx tags cover terminal action codes, random-selection settings, contactless limits
 * and CAPK fields.
 */
package mdd.irbis.libs.mpos.utils;

public class EmvTagId {

    /**
     * This constant is used as it stands, with no expansion of the name.
     */
    public static final int TAG_TTQ_9F66 = 0x9F66;

    // Payment System Related Data

    public static final int TAG_TERMINAL_TYPE_9F35 = 0x9F35;
    public static final int TAG_ADDITIONAL_TERMINAL_CAPABILITIES_9F40 = 0x9F40;
    public static final int TAG_TAC_DENIAL_DF04 = 0xDF04;           // Terminal Action Code – Denial
    public static final int TAG_TAC_ONLINE_DF05 = 0xDF05;           // Terminal Action Code – Online
    public static final int TAG_TAC_DEFAULT_DF03 = 0xDF03;          // Terminal Action Code – Default
    /**
     * DF07 to DF09 hold the threshold and the minimum and maximum percentages that are read
     * together for random transaction selection.
     */
    public static final int TAG_MAX_RANDOM_PERCENT_DF09 = 0xDF09;
    public static final int TAG_TERMINAL_CAPABILITIES_9F33 = 0x9F33;
    public static final int TAG_MIN_RANDOM_PERCENT_DF08 = 0xDF08;
    public static final int TAG_THRESHOLD_VALUE_DF07 = 0xDF07;
    /**
     * The CAPK index, RID and exponent occupy DF21 to DF23, while the expiry date, modulus and
     * hash are in DF24, DF31 and DF32 below.
     */
    public static final int TAG_CAPK_INDEX_DF22 = 0xDF22;
    public static final int TAG_CAPK_RID_DF21 = 0xDF21;
    public static final int TAG_CAPK_EXPONENT_DF23 = 0xDF23;

    // Data Object Lists

    public static final int TAG_DDOL_9F49 = 0x9F49;
    /**
     * This tag is a single byte, unlike most others here, so a comparison against a parsed tag id
     * has to handle one-byte and two-byte ids alike.
     */
    public static final int TAG_TDOL_97 = 0x97;

    // Transaction Related Data

    public static final int TAG_TERMINAL_FLOOR_LIMIT_9F1B = 0x9F1B;

    // Application Selection Related Data

    public static final int TAG_AID_9F06 = 0x9F06;
    public static final int TAG_TERMINAL_APPLICATION_VERSION_9F09 = 0x9F09;
    public static final int TAG_APP_SELECT_INDICATOR_DF12 = 0xDF12;

    // Behaviour Related Data

    public static final int TAG_APPLICATION_PREF_NAME_9F12 = 0x9F12;
    /// Contactless
    public static final int TAG_CVM_REQUIRED_AMOUNT_LIMIT_DF13 = 0xDF13;
    /// Contactless
    public static final int TAG_CLESS_TRANSACTION_AMOUNT_LIMIT_DF14 = 0xDF14;
    /// Contactless
    public static final int TAG_CLESS_FLOOR_LIMIT_DF15 = 0xDF15;

    public static final int TAG_APPLICATION_LABEL_50 = 0x50;

    public static final int TAG_PAN_5A = 0x5A;
    public static final int TAG_PAN_SEQ_NUMBER_5F34 = 0x5F34;

    public static final int TAG_TRACK2_EQUIVALENT_57 = 0x57;

    // CAPK reference

    public static final int TAG_CAPK_EXPIRY_DATE_DF24 = 0xDF24;

    public static final int TAG_CAPK_MODULUS_DF31 = 0xDF31;

    public static final int TAG_CAPK_HASH_DF32 = 0xDF32;
}
