/*
 * Numbers the data elements kept in the controller's session map, a HashMap from these ints to
 * String values used through getElement, setElement, isElementExists and removeElement. Every id
 * here is distinct, and that matters because all of them share one key space: a duplicate would
 * let one element overwrite another. The ids are grouped into ranges by purpose. The EMV AID and
 * public key tables take the blocks right after their size keys at 256 and 512.
 */
package mdd.irbis.libs.mpos.controllers;

public class IdElement {
	
	// ===========================================================================
	// Константы идентификаторов элементов данных
	// ===========================================================================

	/** Код результата последней операции (целое число) */
	public static final int ID_ELEMENT_RESULT_CODE = 0;
	/**
	 * executeCommand writes the command id string here before sending, so this key reads back the
	 * command most recently started. startSession clears it along with the rest of the map.
	 */
	public static final int ID_ELEMENT_CURRENT_COMMAND = 1;
	public static final int ID_ELEMENT_SERIAL = 2;
	public static final int ID_ELEMENT_ISSUER_DATA = 4;
	/**
	 * Merchant id is 3 and issuer data is 4, so the values do not follow declaration order; check
	 * a new id against the whole class, not only its neighbours.
	 */
	public static final int ID_ELEMENT_MERCH_ID = 3;
	public static final int ID_ELEMENT_TERMINAL_ID = 5;
	public static final int ID_ELEMENT_COUNTRY_CODE = 6;
	public static final int ID_ELEMENT_CURRENCY_CODE = 7;
	
	/** Базовые элементы данных */
	public static final int ID_ELEMENT_AUTH_BYTES = 0x0B;
	public static final int ID_ELEMENT_RANDOM_BYTES = 10;
	public static final int ID_ELEMENT_TERMINAL_RANDOM = 12;
	
	public static final int ID_ELEMENT_MASTER_KEY = 16;
	public static final int ID_ELEMENT_UMASTER_KEY = 17;
	public static final int ID_ELEMENT_PIN_KEY = 19;
	public static final int ID_ELEMENT_TRACK_KEY = 18;
	public static final int ID_ELEMENT_DELFS_KEY = 21;
	
	public static final int ID_ELEMENT_EMV_KEY = 20;
	
	public static final int ID_ELEMENT_PIN_KEY_CHK = 35;
	public static final int ID_ELEMENT_TRACK_KEY_CHK = 34;
	public static final int ID_ELEMENT_UMASTER_KEY_CHK = 33;
	public static final int ID_ELEMENT_EMV_KEY_CHK = 36;
	
	public static final int ID_ELEMENT_PUBLIC_KEY_MODULUS = 59;
	public static final int ID_ELEMENT_PUBLIC_KEY_LENGTH = 58;
	
	public static final int ID_ELEMENT_TERMINAL_HW_VER = 64;
	public static final int ID_ELEMENT_TERMINAL_FW_VER = 66;	
	public static final int ID_ELEMENT_CORRECT_ID_DATA = 67;
	
	/** Коды ошибок идентифкации */
	public static final int ID_ELEMENT_STATE_TERMINAL = 96;
	public static final int ID_ELEMENT_STATE_DEVICE_KEY 	= 97;
	public static final int ID_ELEMENT_STATE_MASTER_KEY 	= 98;
	public static final int ID_ELEMENT_STATE_APP_KEY = 99;
	public static final int ID_ELEMENT_STATE_AUTH_KEY 	= 100;
	public static final int ID_ELEMENT_STATE_PIN_KEY = 101;
	public static final int ID_ELEMENT_STATE_PAN_KEY = 102;
	public static final int ID_ELEMENT_STATE_VALUE 	= 112;
	
	/** Изменение конкретных параметров */
	public static final int ID_ELEMENT_SET_TERMINAL_ID = 103;
	public static final int ID_ELEMENT_SET_MERCHANT_ID = 104;
	public static final int ID_ELEMENT_SET_ISSUER_INFO = 105;
	public static final int ID_ELEMENT_SET_CERT_CA = 106;
	public static final int ID_ELEMENT_SET_CERT_PEER = 107;
	
	/**
	 * These hexadecimal ids run from 72 to 79. They fit between ID_ELEMENT_CORRECT_ID_DATA at 67
	 * and ID_ELEMENT_STATE_TERMINAL at 96 without clashing.
	 */
	public static final int ID_ELEMENT_NEW_TERMINAL_ID 	= 0x48;
	public static final int ID_ELEMENT_NEW_COUNTRY_CODE = 0x49;
	public static final int ID_ELEMENT_NEW_CURRENCY_CODE= 0x4A;
	public static final int ID_ELEMENT_NEW_MERCHANT_ID = 0x4B;
	public static final int ID_ELEMENT_NEW_ISSUER_DATA = 0x4C;
	public static final int ID_ELEMENT_UPD_DATETIME = 0x4D;
	public static final int ID_ELEMENT_NEW_DATETIME = 0x4E;
	public static final int ID_ELEMENT_NEW_BT_NAME = 0x4F;
	
	/** Имя Bluetooth устройства */
	public static final int ID_ELEMENT_BT_NAME = 130;
	public static final int ID_ELEMENT_FW_VER_SET = 131;
	public static final int ID_ELEMENT_FW_VER_MIN = 132;
	public static final int ID_ELEMENT_FW_VER_MAX = 133;
	public static final int ID_ELEMENT_FW_VER_FAIL = 134;
	public static final int ID_ELEMENT_FW_VER_DEV = 129;
	
	/** Элементы данных, относящиеся к транзакции */
	public static final int ID_ELEMENT_AMOUNT		= 1024;
	public static final int ID_ELEMENT_CURRENCY		= 1025;
	public static final int ID_ELEMENT_DATE			= 1026;
	public static final int ID_ELEMENT_TIME			= 1027;
	public static final int ID_ELEMENT_PINDATA		= 1028;
	public static final int ID_ELEMENT_SHARE_PAN	= 1029;
	public static final int ID_ELEMENT_TRACKDATA	= 1030;
	public static final int ID_ELEMENT_TRANS_NUMBER	= 1031;
	public static final int ID_ELEMENT_CARD_TYPE	= 1032;
	public static final int ID_ELEMENT_MAG_SERVICE_CODE = 1033;	
	public static final int ID_ELEMENT_MAG_CARDHOLDER = 1034;
	public static final int ID_ELEMENT_IS_FALLBACK	= 1035;
	
	/** Идентификаторы EMV данных */
	public static final int ID_ELEMENT_EMV_TRANS_RC = 1056;
	public static final int ID_ELEMENT_EMV_TVR 		= 1057;
	public static final int ID_ELEMENT_EMV_TRANS_DATE = 1058;
	public static final int ID_ELEMENT_EMV_RANDOM_NUM = 1059;
	public static final int ID_ELEMENT_EMV_AIP 		= 1060;
	public static final int ID_ELEMENT_EMV_ATC 		= 1061;
	public static final int ID_ELEMENT_EMV_CID 		= 1062;
	public static final int ID_ELEMENT_EMV_AC 		= 1063;
	public static final int ID_ELEMENT_EMV_ISSUER_APP_DATA	= 1064;
	public static final int ID_ELEMENT_EMV_CVM 	= 1065;
	public static final int ID_ELEMENT_EMV_TRANS_SEQ_NUM	= 1066;
	public static final int ID_ELEMENT_EMV_DFILE_NAME = 1067;
	public static final int ID_ELEMENT_EMV_APP_VERSION = 1068;
	public static final int ID_ELEMENT_EMV_SCRIPT_RESULT = 1069;
	public static final int ID_ELEMENT_EMV_ISSUER_AUTH_DATA = 1070;
	public static final int ID_ELEMENT_EMV_AUTH_CODE = 1071;
	public static final int ID_ELEMENT_EMV_SCRIPT_71 = 1072;
	public static final int ID_ELEMENT_EMV_SCRIPT_72 = 1073;
	public static final int ID_ELEMENT_EMV_PAN = 1074;
	public static final int ID_ELEMENT_EMV_PAN_SERIAL = 1075;
	public static final int ID_ELEMENT_EMV_TRACK2_EQU = 1076;	
	public static final int ID_ELEMENT_EMV_ONLINE_RESULT = 1077;
	// ================================================================
	public static final int ID_ELEMENT_EMV_TRANS_DATA = 1098;
	public static final int ID_ELEMENT_EMV_READ_DATA = 1099;
	public static final int ID_ELEMENT_EMV_COMPLETE_DATA = 1100;
	public static final int ID_ELEMENT_EMV_OBJ_LIST = 1104;
	public static final int ID_ELEMENT_EMV_TLV_LIST = 1105;
	
	/** Идентификаторы конфигурационных параметров МПоса */
	public static final int ID_ELEMENT_EMV_CFG_CUR_IND = 768;
	/**
	 * ID_ELEMENT_EMV_CFG_CUR_IND, 768, is the bound where clearEmvPublicKeys stops its scan.
	 * Configuration ids at 768 and above are left alone when public keys are cleared.
	 */
	public static final int ID_ELEMENT_EMV_CFG_DEL_AID = 769;
	public static final int ID_ELEMENT_EMV_CFG_DEL_RID = 770;
	public static final int ID_ELEMENT_EMV_CFG_DEL_PBKIX = 771;
	public static final int ID_ELEMENT_EMV_CFG_COMMON = 773;
	public static final int ID_ELEMENT_EMV_AIDS_CONF 	= 774;
	/**
	 * Like every session value it is stored as a String; clearEmvConfig resets it to the text of
	 * 0.
	 */
	public static final int ID_ELEMENT_EMV_AID_SIZE = 256;
	/**
	 * AID rows use consecutive keys from 257 to 511, which gives 255 slots and matches
	 * MAX_EMV_TABLE_SIZE. clearEmvConfig removes keys from 257 upward and stops at the first
	 * missing one. With rows at 257, 258 and 260, it removes 257 and 258 and leaves 260, so rows
	 * must be stored without gaps to be cleared fully.
	 */
	public static final int ID_ELEMENT_EMV_AID_TABLE = 257;
	/**
	 * Serves as the exclusive bound of the AID scan in clearEmvConfig, so no AID row may use key
	 * 512. clearEmvPublicKeys resets this key to the text of 0.
	 */
	public static final int ID_ELEMENT_EMV_CAPK_SIZE = 512;
	/**
	 * Public key rows likewise run from 513 to 767, which gives 255 slots. clearEmvPublicKeys
	 * clears them with the same scan that stops at the first missing key.
	 */
	public static final int ID_ELEMENT_EMV_CAPK_TABLE = 513;
	
	/** Идентификаторы прочих параметров */
	public static final int ID_ELEMENT_COMMANDS_BATCH = 0xf010;
	
	/** Идентификаторы для CustomCommand */
	public static final int ID_ELEMENT_CUSTOM_REQUEST = 0xf001;
	/**
	 * Pairs with ID_ELEMENT_CUSTOM_REQUEST at 0xf001, far above every other range and next to
	 * ID_ELEMENT_COMMANDS_BATCH at 0xf010.
	 */
	public static final int ID_ELEMENT_CUSTOM_RESPONSE = 0xf002;
	
	/** Идентификаторы строк текста для меню */
	public static final int ID_ELEMENT_LINE_NUMBER = 1280;
	/**
	 * Follows ID_ELEMENT_LINE_NUMBER at 1280, in a block above the transaction ids from 1024 and
	 * the EMV ids from 1056.
	 */
	public static final int ID_ELEMENT_LINE_TEXT = 1281;
	
}
