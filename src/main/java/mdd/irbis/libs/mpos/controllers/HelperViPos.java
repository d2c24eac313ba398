/*
 * Builds the binary command packets sent to a card-reading payment terminal and parses the
 * terminal's response bodies into a shared HashMap of string values keyed by integer element IDs.
 * Each create method reads its inputs from the arguments or the session map, encodes them as bytes
 * and passes them to createViPOSCommand. That method frames the command ID, two parameter bytes,
 * an optional length-prefixed payload and an optional two-byte trailer. On the way back,
 * preprocViPOSCommand reads the status word at the end of a body, getDeviceErrorText turns it into
 * a message, and the parse methods write decoded fields into the same map, where later create
 * calls can read them. getCommandTimer chooses how long to wait for each command, and some
 * builders also advance state kept in the map, such as the EMV upload index and the terminal
 * random.
 */
package mdd.irbis.libs.mpos.controllers;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;

import mdd.irbis.libs.mpos.utils.LogWriter;
import mdd.irbis.libs.utils.ConvertUtils;
import mdd.irbis.libs.utils.CryptUtils;
import mdd.irbis.libs.utils.DateTimeUtils;
import mdd.irbis.libs.utils.DiffUtils;
import mdd.irbis.libs.utils.FormatUtils;
import mdd.irbis.libs.utils.LenUtils;
import mdd.irbis.libs.utils.MemUtils;
import mdd.irbis.libs.utils.TagStore;

/**
 * Suppresses the lint warning for String.format calls made without an explicit Locale; the calls
 * below use that form for hex and decimal formatting.
 */
@SuppressLint("DefaultLocale")
public class HelperViPos {
	
    /**
     * Timeouts are in milliseconds and are chosen per command by getCommandTimer.
     */
    public static final int BASE_OPERATION_TIMEOUT = 5000;  // 5 sec
    public static final int CUSTOM_OPERATION_TIMEOUT = 15000; // 15 sec
    public static final int EMV_CONFIG_MODIFY_TIMEOUT = 10000; // 10 sec
    public static final int EMV_CONFIG_DELETE_TIMEOUT = 30000; // 30 sec
    public static final int USER_OPERATION_TIMEOUT = 100000;  // 100 sec
    public static final int NO_RESPONSE_TIMEOUT = 0;	// no response
    public static final int FORMAT_OPERATION_TIMEOUT = 90000;  // 90 sec (memory deleting)

	public static final int PARAM_NONE = 0;
	
	/**
	 * ID_ values are 16-bit command IDs written big-endian into the first two packet bytes. PARAM_
	 * values end up in the two one-byte parameter slots.
	 */
	public static final int ID_READ_DEVICE_INFO = 0x7E10;  // PARAM_READ_INFO_STATE = 0, PARAM_READ_INFO_DATA = 1
	public static final int PARAM_READ_INFO_STATE = 0x00;
	public static final int PARAM_READ_INFO_DATA = 0x01;

	public static final int ID_WRITE_DEVICE_INFO = 0x8011;  // PARAM_WRITE_INFO_DATE_TIME = 0x30, PARAM_WRITE_INFO_ISSUER_DATA = 2, PARAM_WRITE_INFO_TERM_ID = 0, PARAM_WRITE_INFO_MERCH_ID = 1
	public static final int PARAM_WRITE_INFO_TERM_ID = 0x00;
	public static final int PARAM_WRITE_INFO_MERCH_ID = 0x01;
	public static final int PARAM_WRITE_INFO_ISSUER_DATA = 0x02;
	public static final int PARAM_WRITE_INFO_DATE_TIME = 0x30;
	
	public static final int ID_WRITE_DEVICE_BT_NAME = 0x7E89;  // not Set/Get BT Name. Write BT Name
	
	public static final int ID_UPDATE_FIRMWARE = 0xFFFE;
	public static final int ID_UPDATE_FIRMWARE_1_1_0 = 0x7088;  // only for revision 1.1.0
	/**
	 * createUpdateFirmwareCommand_1_1_0 sends this value for the first block and the literals 2
	 * and 3 for the middle and last blocks. getCommandTimer pairs PARAM_FINISH_FIRMWARE_UPDATE
	 * with ID_UPDATE_FIRMWARE to wait for no reply.
	 */
	public static final int PARAM_INIT_FIRMWARE_UPDATE = 0x01;
	public static final int PARAM_FINISH_FIRMWARE_UPDATE = 0x02;
	
	public static final int ID_UPDATE_FIRMWARE_1_5_3 = 0x7E20;  // only for revision 1.5.3
	
	public static final int ID_AUTH_DEVICE = 0x8012; // set PARAM_AUTH_SYMMETRIC = 0 or PARAM_AUTH_ASYMMETRIC = 1
	public static final int PARAM_AUTH_SYMMETRIC = 0x00;
	public static final int PARAM_AUTH_ASYMMETRIC = 0x01;
	
	public static final int ID_EXTERNAL_AUTH_DEVICE = 0x8013;
	public static final int ID_GET_RANDOM = 0x8014; // input: PARAM_RANDOM_SIZE_8 or PARAM_RANDOM_SIZE_16 or PARAM_RANDOM_SIZE_32
	public static final int PARAM_RANDOM_SIZE_8 = 0x08;
	public static final int PARAM_RANDOM_SIZE_16 = 0x10;
	public static final int PARAM_RANDOM_SIZE_32 = 0x20;
	
	public static final int ID_UPDATE_KEY = 0x8015; // see PARAM_SET_MASTER_KEY, PARAM_UPDATE_MASTER_KEY, PARAM_UPDATE_TRACK_KEY, PARAM_UPDATE_EMV_KEY, PARAM_UPDATE_PIN_KEY
	public static final int PARAM_SET_MASTER_KEY = 0xF0;
	public static final int PARAM_UPDATE_MASTER_KEY = 0x00;
	public static final int PARAM_UPDATE_TRACK_KEY = 0x01;
	public static final int PARAM_UPDATE_EMV_KEY = 0x04;
	public static final int PARAM_UPDATE_PIN_KEY = 0x03;
	
	public static final int ID_GENERATE_KEY_PAIR = 0x8016;
	public static final int ID_EXPORT_PUBLIC_KEY = 0x8017;
	public static final int ID_GET_PIN = 0x8018;
	
	public static final int ID_IMPORT_PUBLIC_KEY = 0x80E0;
	public static final int PARAM_IMPORT_PUBLIC_PIN_KEY = 0x00;
	public static final int PARAM_IMPORT_PUBLIC_PAN_KEY = 0x01;
	
	public static final int ID_READ_TRACKS = 0x8021; // input: PARAM_READ_TRACKS_12 / PARAM_READ_TRACKS_23 / PARAM_READ_TRACKS_TEST
	public static final int PARAM_READ_TRACKS_12 = 0;
	public static final int PARAM_READ_TRACKS_23 = 1;
	public static final int PARAM_READ_TRACKS_TEST = 0x10;
	
	public static final int ID_CUSTOM_BATCH = 0xFFF0;
	
	public static final int ID_DELETE_FILE_SYSTEM = 0x80F0;
	public static final int ID_DISPLAY_TEXT = 0x7E13;

	/**
	 * The two-byte PARAM_CONFIG_ values are split by their callers: the high byte goes into the
	 * first parameter slot and the low byte into the second. For example, 0x0201 is sent as 02 01.
	 */
	public static final int ID_PROCESS_CONFIG = 0x7E44; // PARAM_CONFIG_, PARAM_EMV_CONFIG_
	public static final int PARAM_CONFIG_SET_TERMINAL_ID = 0x0200;
	public static final int PARAM_CONFIG_GET_TERMINAL_ID = 0x0201;
	public static final int PARAM_CONFIG_SET_CURRENCY_CODE = 0x0300;
	public static final int PARAM_CONFIG_GET_CURRENCY_CODE = 0x0301;
	public static final int PARAM_CONFIG_SET_COUNTRY_CODE = 0x0400;
	public static final int PARAM_CONFIG_GET_COUNTRY_CODE = 0x0401;
	public static final int PARAM_CONFIG_GET_FW_VER = 0x0500; // do not set
	public static final int PARAM_CONFIG_SET_BT_NAME = 0x0600;
	public static final int PARAM_CONFIG_GET_BT_NAME = 0x0601;
	
	public static final int ID_BALANCE_EMV = 0x7E43;
	public static final int PARAM_EMV_BALANCE_TRANS = 0x0;
	public static final int PARAM_EMV_BALANCE_READ_CARD = 0x1;
	public static final int PARAM_EMV_BALANCE_COMPLETE = 0x100;

	public static final int ID_ONLINE_OPERATION = 0x7E41;
	public static final int PARAM_EMV_ONLINE_TRANS = 0x0;
	public static final int PARAM_EMV_ONLINE_READ_CARD = 0x1;
	public static final int PARAM_EMV_ONLINE_COMPLETE = 0x2;

	/**
	 * These are split the same way, so the high byte selects the entry mode and the low byte
	 * selects the step. For example, PARAM_SEC_ONLINE_READ_CHIP 0xC601 is sent as C6 01, while
	 * createTransDataCommand still compares the full 16-bit value.
	 */
	public static final int PARAM_SEC_ONLINE_TRANS_MAG = 0xC100;
	public static final int PARAM_SEC_ONLINE_TRANS_CONTACT = 0xC200;
	public static final int PARAM_SEC_ONLINE_TRANS_NO_CLESS = 0xC300;
	public static final int PARAM_SEC_ONLINE_TRANS_CLESS = 0xC400;
	public static final int PARAM_SEC_ONLINE_TRANS_CHIP = 0xC600;
	public static final int PARAM_SEC_ONLINE_READ_CHIP = 0xC601;
	public static final int PARAM_SEC_ONLINE_COMPLETE_CHIP = 0xC602;
	public static final int PARAM_SEC_ONLINE_TRANS_ANY = 0xC700;

	public static final int ID_CORRECT_EMV = 0x7E46;
	public static final int PARAM_EMV_CORRECT_READ_CARD = 0x0;
	public static final int PARAM_EMV_CORRECT_READ_SCRIPT = 0x100;

	public static final int ID_GET_EMV_TAG_LIST = 0x7E45;
 	/**
 	 * getCommandTimer and createUpdateConfigCommand use the PARAM_EMV_CONFIG_ values with
 	 * ID_PROCESS_CONFIG.
 	 */
 	public static final int PARAM_EMV_CONFIG_GET_AID = 0x24;
	public static final int PARAM_EMV_CONFIG_SET_COMMON = 0x702;
	public static final int PARAM_EMV_CONFIG_GET_COMMON = 0x703;
	
	/**
	 * AID and CAPK variants share a low byte and differ only in the high byte. For example,
	 * ADD_AID 0x11 becomes 00 11 and ADD_CAPK 0x111 becomes 01 11, so the full value must be kept
	 * until the split.
	 */
	public static final int PARAM_EMV_CONFIG_ADD_AID = 0x11; // add new AID
	public static final int PARAM_EMV_CONFIG_ADD_CAPK = 0x111; // add new CAPK
	public static final int PARAM_EMV_CONFIG_DEL_AID = 0x21; // delete AID
	public static final int PARAM_EMV_CONFIG_DEL_CAPK = 0x121; // delete CAPK
	public static final int PARAM_EMV_CONFIG_DEL_ALL_AID = 0x22; // delete all AID
	public static final int PARAM_EMV_CONFIG_DEL_ALL_CAPK = 0x122; // delete all CAPK
	
	public static final int ID_CUSTOM_COMMAND = 0xFFFF; // custom command
	
	/**
	 * Both firmware builders copy at most this many bytes per block, starting at offset; the last
	 * block takes whatever remains.
	 */
	protected static final int FIRMWARE_BLOCK_SIZE = 1000;
	
    /**
     * Packet layout is ID (2 bytes), cmdParam (1), commandPID (1), then, only when data is
     * non-empty, a 2-byte big-endian length and the data, then, only when le >= 0, a 2-byte le.
     * For example, createViPOSCommand(0x7E10, 0, 1, null, 0) yields the 6 bytes 7E 10 00 01 00 00.
     */
    public static byte[] createViPOSCommand(int commandID, int cmdParam, int commandPID, byte[] data, int le) {
    	int dataLen = 0;
    	if (data!=null)
    		dataLen = data.length;

    	// The four header bytes are always present; a null or zero-length data array adds nothing.
    	int commandLen = 4;
    	
    	if (dataLen>0)
    		commandLen += (dataLen+2);
    	
    	// le is appended even when it is 0, which is what most callers pass; only a negative le
    	// leaves the trailer out.
    	if (le>=0)
    		commandLen += 2;
    	
    	byte[] commandBody = new byte[commandLen];
    	commandBody[0] = (byte) ((commandID>>8) & 0xFF);
    	commandBody[1] = (byte) (commandID & 0xFF);
    	// The casts keep only the low 8 bits, so two-byte parameters must be split before this
    	// call or their high byte is lost.
    	commandBody[2] = (byte) (cmdParam);
    	commandBody[3] = (byte) (commandPID);
    	
    	if (dataLen>0) {
        	// The length field holds 16 bits, so payloads over 65535 bytes would have their length
        	// truncated while all the data is still copied.
        	commandBody[4] = (byte) ((dataLen>>8) & 0xFF);
        	commandBody[5] = (byte) (dataLen & 0xFF);
        	System.arraycopy(data, 0, commandBody, 6, dataLen);
    	}
    	
    	if (le>=0) {
        	// le is always written into the last two bytes, whether or not a payload precedes it.
        	commandBody[commandBody.length-2] = (byte) ((le>>8) & 0xFF);
        	commandBody[commandBody.length-1] = (byte) (le & 0xFF);
    	}
    	
    	return commandBody;
    }
    
	/**
	 * The status word is taken big-endian from the final two bytes of a response, so a body ending
	 * in 6A 80 returns 0x6A80, which getDeviceErrorText maps to a message. A body shorter than two
	 * bytes throws.
	 */
	public static int preprocViPOSCommand(byte[] commandBody) throws MPosControllerException {
		int errCode;

		if (commandBody.length<2)
			throw new MPosControllerException(StringResource.MSG_ERROR_UNK_RECV_PACKET);
		
		// Shifting a negative byte sign-extends it, and the 0xFF00 mask removes those extra bits.
		// For example, byte 0x91 gives 0xFFFF9100 before masking and 0x9100 after.
		errCode =  ((commandBody[commandBody.length-2]<<8) & 0xFF00) + (commandBody[commandBody.length-1] & 0xFF);
		return errCode;
	}
	
	/**
	 * The first matching branch decides the timeout, and anything unmatched gets
	 * BASE_OPERATION_TIMEOUT. ID_UPDATE_FIRMWARE waits for no reply only with
	 * PARAM_FINISH_FIRMWARE_UPDATE; its other params get the base timeout. For ID_PROCESS_CONFIG,
	 * cmdParam is compared as the full 16-bit value, so ADD_CAPK must be passed as 0x111 and not
	 * as its split low byte 0x11.
	 */
	public static int getCommandTimer(int id, int cmdParam) {
		int timer = BASE_OPERATION_TIMEOUT;

		if (id == ID_DELETE_FILE_SYSTEM)
			timer = FORMAT_OPERATION_TIMEOUT;
		else if (id == ID_WRITE_DEVICE_BT_NAME)
			timer = NO_RESPONSE_TIMEOUT;
		else if (id == ID_READ_TRACKS || id == ID_GET_PIN) {
			timer = USER_OPERATION_TIMEOUT;
		} else if (id == ID_ONLINE_OPERATION || id == ID_BALANCE_EMV) {
			timer = USER_OPERATION_TIMEOUT;
		} else if (id == ID_CUSTOM_COMMAND) {
			timer = CUSTOM_OPERATION_TIMEOUT;
		} else if (id == ID_UPDATE_FIRMWARE && cmdParam == PARAM_FINISH_FIRMWARE_UPDATE) {
			timer = NO_RESPONSE_TIMEOUT;
		} else if (id == ID_PROCESS_CONFIG) {
			if (cmdParam == PARAM_EMV_CONFIG_ADD_AID || cmdParam == PARAM_EMV_CONFIG_ADD_CAPK || 
					cmdParam == PARAM_EMV_CONFIG_DEL_AID || cmdParam == PARAM_EMV_CONFIG_DEL_CAPK ||
					cmdParam == PARAM_EMV_CONFIG_SET_COMMON || cmdParam == PARAM_EMV_CONFIG_GET_COMMON)
				timer = EMV_CONFIG_MODIFY_TIMEOUT;
			else if (cmdParam == PARAM_EMV_CONFIG_DEL_ALL_AID || cmdParam == PARAM_EMV_CONFIG_DEL_ALL_CAPK)
				timer = EMV_CONFIG_DELETE_TIMEOUT;
			else if (cmdParam == PARAM_CONFIG_SET_BT_NAME)
				timer = NO_RESPONSE_TIMEOUT;
			else	
				timer = BASE_OPERATION_TIMEOUT;
		}
		return timer;
	}
	
    /**
     * This builds one firmware block for the older protocol. The block number goes into the
     * cmdParam slot: 1 for offset 0, 2 while more data follows, 3 for the final block. With a
     * 2500-byte image, offset 0 gives PID 1, offset 1000 gives PID 2 (2000 < 2500), and offset
     * 2000 gives PID 3 with 500 bytes. An image of 1000 bytes or fewer is sent as a single block
     * with PID 1.
     */
    public static byte[] createUpdateFirmwareCommand_1_1_0(byte[] fwContent, int offset) throws MPosControllerException {
    	
		if (fwContent==null)
			throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
		// 1 - first block, 2 - next block, 3 - last block
		int commandPID = (offset==0) ? PARAM_INIT_FIRMWARE_UPDATE : ((offset+FIRMWARE_BLOCK_SIZE<fwContent.length) ? 2 : 3);
    	// An offset past the end makes dataLen negative, so baos.write throws and the catch
    	// reports it as MPosControllerException.
    	int dataLen = (offset+FIRMWARE_BLOCK_SIZE<fwContent.length) ? FIRMWARE_BLOCK_SIZE : (fwContent.length-offset);
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
    		// Only the first block is prefixed with a four-byte field that LenUtils fills from the
    		// total image length, so the first payload is 4 bytes longer.
    		if (offset==0) {
    			byte[] data = new byte[4];
    			LenUtils.setBinLengthToBuffer(data, 0, fwContent.length, 4);
    			baos.write(data);
    		}
    		baos.write(fwContent, offset, dataLen);
    		// add bad CRC
    		baos.write(0);
    	} catch (Throwable ae) {
    		// The block number in the message is offset divided by the block size, so offset 3000
    		// reports block 3.
    		throw new MPosControllerException("createUpdateFirmwareCommand. Fail to create block "+offset/FIRMWARE_BLOCK_SIZE+". "+ae.getMessage());
    	}

    	// commandPID is passed in the cmdParam slot and the PID slot is left at zero.
    	return createViPOSCommand(ID_UPDATE_FIRMWARE_1_1_0, commandPID, 0, baos.toByteArray(), 0);    	
    }
    
    /**
     * For the 1.5.3 protocol, the total length goes in a separate packet instead of being prefixed
     * to the first block. It uses the same command ID and zeroed parameters as
     * createUpdateFirmwareCommand_1_5_3.
     */
    public static byte[] createInitUpdateFirmware_1_5_3(int fwLength) throws MPosControllerException {
		
    	byte[] data = new byte[4];

    	try {
			LenUtils.setBinLengthToBuffer(data, 0, fwLength, 4);
		} catch (Throwable ae) {
			throw new MPosControllerException("createUpdateFirmwareCommand. Create 1st block failed. "+ae.getMessage());
		}

    	return createViPOSCommand(ID_UPDATE_FIRMWARE_1_5_3, 0x00, 0x00, data, 0);    	
    }

    /**
     * The checksum is a plain byte sum modulo 256. The char accumulator wraps at 65536, which
     * leaves the low byte correct. For example, bytes FF then 02 give crc 0xFFFF and then 0x0001,
     * returning 01, which equals (255+2) mod 256.
     */
    protected static byte getCRC8(byte[] buffer, int off, int cnt) {
    	char crc = 0;
    	for (int i=0; i<cnt; i++)
    		crc += buffer[i+off];
    	return (byte)(crc & 0xFF);
    }

    /**
     * Each 1.5.3 block carries up to 1000 firmware bytes plus one checksum byte. Nothing in the
     * header marks the first or last block, because both parameter slots are zero. For example,
     * offset 2000 of a 2500-byte image sends a 501-byte payload.
     */
    public static byte[] createUpdateFirmwareCommand_1_5_3(byte[] fwContent, int offset) throws MPosControllerException {
    	
		if (fwContent==null)
			throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
		
    	int dataLen = (offset+FIRMWARE_BLOCK_SIZE<fwContent.length) ? FIRMWARE_BLOCK_SIZE : (fwContent.length-offset);

    	// One extra slot at the end holds the checksum.
    	byte[] data = new byte[dataLen+1];
        System.arraycopy(fwContent, offset, data, 0, data.length-1);
        // The checksum covers only the copied firmware bytes, not the header or length field.
        data[data.length-1] = getCRC8(data, 0, data.length-1);
    	
    	return createViPOSCommand(ID_UPDATE_FIRMWARE_1_5_3, 0x00, 0x00, data, 0);    	
    }    
    
	/**
	 * Stores the whole body except its two status bytes under tag, replacing any earlier value.
	 * With isHex it is stored as a hex string, otherwise it is decoded with the platform default
	 * charset. minLen counts data bytes only, so an 18-byte body passes minLen 16 and stores 16
	 * bytes, which is 32 hex characters.
	 */
	public static void parseOneParam(byte[] commandBody, HashMap<Integer, String> sessionParams, int tag, int minLen, boolean isHex) throws MPosControllerException {
		if (commandBody.length<(minLen+2))
			throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);

		String elementData = isHex ? 
    			ConvertUtils.byteArrayToHex(commandBody, 0, commandBody.length-2) :
    			new String(commandBody, 0, commandBody.length-2);
    	
		sessionParams.put(tag, elementData);
	}

	/**
	 * Same as the five-argument form, with hex output.
	 */
	public static void parseOneParam(byte[] commandBody, HashMap<Integer, String> sessionParams, int tag, int minLen) throws MPosControllerException {
		parseOneParam(commandBody, sessionParams, tag, minLen, true);
	}

	
	/**
	 * The first two bytes form a big-endian state word, which is stored as a decimal string, and
	 * each tested bit is then stored as "0" or "1". The 4-byte minimum is two state bytes plus two
	 * status bytes.
	 */
	public static void parseReadDeviceInfoState(byte[] commandBody, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		if (commandBody.length<4)
			throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);
		
		// For example, bytes 10 21 give 4129, which sets the terminal flag (0x1000), the master
		// key flag (0x0020) and the terminal-ID flag (0x0001); every other flag is 0.
		int state = (commandBody[0] & 0xFF) * 256 + (commandBody[1] & 0xFF);
		sessionParams.put(IdElement.ID_ELEMENT_STATE_VALUE, String.valueOf(state));

		// one flag per state bit
		sessionParams.put(IdElement.ID_ELEMENT_STATE_TERMINAL, String.valueOf((state & 0x1000) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_STATE_DEVICE_KEY, String.valueOf((state & 0x0040) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_STATE_MASTER_KEY, String.valueOf((state & 0x0020) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_STATE_APP_KEY, String.valueOf((state & 0x0080) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_STATE_AUTH_KEY, String.valueOf((state & 0x0100) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_STATE_PIN_KEY, String.valueOf((state & 0x0200) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_STATE_PAN_KEY, String.valueOf((state & 0x0400) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_SET_TERMINAL_ID, String.valueOf((state & 0x0001) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_SET_MERCHANT_ID, String.valueOf((state & 0x0002) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_SET_ISSUER_INFO, String.valueOf((state & 0x0004) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_SET_CERT_CA, String.valueOf((state & 0x0008) == 0 ? 0 : 1));
        sessionParams.put(IdElement.ID_ELEMENT_SET_CERT_PEER, String.valueOf((state & 0x0010) == 0 ? 0 : 1));
	}
	
	/**
	 * Throws when [position, position+len) does not fit inside the body, and also rejects negative
	 * inputs.
	 */
	private static void checkBounds(byte[] commandBody, int position, int len) throws MPosControllerException {
		if (position<0 || len<0 || position+len>commandBody.length)
			throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);
	}

	/**
	 * Reads one unsigned length byte followed by that many bytes. There is no bounds check here,
	 * so callers must verify the range first.
	 */
	private static byte[] getLVarElement(byte[] commandBody, int position) {
		int nlen = commandBody[position] & 0xFF;
		byte[] data = new byte[nlen]; 
		System.arraycopy(commandBody, position+1, data, 0, nlen);
		return data;
	}
	
	/**
	 * Returns the step to the next field: one length byte, the data, and one further byte that is
	 * skipped. For example, at position 1 with length 8, the data is bytes 2..9 and the next field
	 * starts at 11.
	 */
	private static int setLVarElement(byte[] commandBody, int position, HashMap<Integer, String> sessionParams, int tag) {
		byte[] data = getLVarElement(commandBody, position);
		String elementData = new String(data);
		sessionParams.put(tag, elementData);
		return data.length+2;
	}

	/**
	 * Reads six variable-length fields, starting after the first byte, in the order terminal ID,
	 * merchant ID, hardware version, firmware version, correction data and issuer data.
	 */
	public static void parseReadDeviceInfoData(byte[] commandBody, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		if (commandBody.length<39)
			throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);

		// This pass walks the same nlen+2 steps as setLVarElement, but only checks bounds. A
		// truncated body therefore throws before any field is written to the map, and the map is
		// never left half-updated.
		int checkPos = 1;
		for (int i=0; i<6; i++) {
			checkBounds(commandBody, checkPos, 1);
			int nlen = commandBody[checkPos] & 0xFF;
			checkBounds(commandBody, checkPos+1, nlen);
			checkPos += nlen+2;
		}

		int totalLen = 1; // start position, skip first byte
		totalLen += setLVarElement(commandBody, totalLen, sessionParams, IdElement.ID_ELEMENT_TERMINAL_ID);
		totalLen += setLVarElement(commandBody, totalLen, sessionParams, IdElement.ID_ELEMENT_MERCH_ID);
		totalLen += setLVarElement(commandBody, totalLen, sessionParams, IdElement.ID_ELEMENT_TERMINAL_HW_VER);
		totalLen += setLVarElement(commandBody, totalLen, sessionParams, IdElement.ID_ELEMENT_TERMINAL_FW_VER);
		totalLen += setLVarElement(commandBody, totalLen, sessionParams, IdElement.ID_ELEMENT_CORRECT_ID_DATA);
		totalLen += setLVarElement(commandBody, totalLen, sessionParams, IdElement.ID_ELEMENT_ISSUER_DATA);
	}
	
	/**
	 * Copies exactly dataLen bytes from position and stores them as hex or as default-charset
	 * text. It returns dataLen so callers can advance, and it does not check bounds itself.
	 */
	private static int setLConstElement(byte[] commandBody, int position, HashMap<Integer, String> sessionParams, int tag, int dataLen, boolean isHex) {
		byte[] data = new byte[dataLen]; 
		System.arraycopy(commandBody, position, data, 0, dataLen);
		String tagData = isHex ? ConvertUtils.byteArrayToHex(data) : new String(data);
		sessionParams.put(tag, tagData);
		return dataLen;
	}

	private static int setLConstElement(byte[] commandBody, int position, HashMap<Integer, String> sessionParams, int tag, int dataLen) {
		return setLConstElement(commandBody, position, sessionParams, tag, dataLen, true);
	}

	/**
	 * In the normal modes the whole body (at least 16 data bytes) is stored as hex track data. In
	 * test mode, byte 0 and byte 1 give two field lengths, and the second field is read as text,
	 * stored, and masked for display.
	 */
	public static void parseReadTracks(byte[] commandBody, int cmdParam, HashMap<Integer, String> sessionParams) throws MPosControllerException {

		if (cmdParam!=PARAM_READ_TRACKS_TEST) { 
			parseOneParam(commandBody, sessionParams, IdElement.ID_ELEMENT_TRACKDATA, 16);
		} else {
			
			if (commandBody.length<16)
				throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);

			int len1 = commandBody[0] & 0xFF;
			int len2 = commandBody[1] & 0xFF;

			if (len2<=0)
				throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
			
			// The second field starts after the two length bytes, the len1-byte first field and
			// one more byte, hence len1+3.
			checkBounds(commandBody, len1+3, len2);
			byte[] data = new byte[len2]; 
			System.arraycopy(commandBody, len1+3, data, 0, data.length);
			String track2 = new String(data);
			if (track2.length()<16)
				throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);
			// Characters 0-5 and 12-15 are kept and the six in between are replaced. For example,
			// "1234567890123456..." becomes "123456******3456". Anything after position 16 is
			// dropped from the masked value.
			String pan = track2.substring(0, 6)+"******"+track2.substring(12, 16);
			sessionParams.put(IdElement.ID_ELEMENT_SHARE_PAN, pan);
			sessionParams.put(IdElement.ID_ELEMENT_TRACKDATA, track2);
		} 
	}

	/**
	 * Byte 0 is stored as the card type. It selects the stripe layout when the request allows
	 * stripe and byte 0 is 0; otherwise the chip layout applies. A stripe-only request with a
	 * non-zero card type therefore fails with MSG_ERROR_FAILED_CARD_TYPE.
	 */
	public static void parseStartTransaction(int commandParam, byte[] commandBody, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		if (commandBody.length<6)
			throw new MPosControllerException(StringResource.MSG_ERROR_FAILED_CARD_READ);

		sessionParams.put(IdElement.ID_ELEMENT_CARD_TYPE, String.valueOf(commandBody[0]));

		if ((commandParam==PARAM_SEC_ONLINE_TRANS_MAG || commandParam==PARAM_SEC_ONLINE_TRANS_NO_CLESS || commandParam==PARAM_SEC_ONLINE_TRANS_ANY) && commandBody[0]==0) {
			// magnetic stripe: service code, track data, then two length-prefixed fields
			byte[] serviceCode = new byte[3];
			// Bytes 1-3 are the service code, stored as text.
			System.arraycopy(commandBody, 1, serviceCode, 0, 3);
			sessionParams.put(IdElement.ID_ELEMENT_MAG_SERVICE_CODE, new String(serviceCode));

			int position = 4;
			checkBounds(commandBody, position, 3);
			// The block size comes from three length bytes at offsets 4-6. For example, lengths
			// 37, 0, 0 sum to 37, round up to 40 and add 3 to give 43 bytes stored as hex from
			// position 4. The next field then starts at 47.
			int fieldLen = (commandBody[4] & 0xFF) + (commandBody[5] & 0xFF) + (commandBody[6] & 0xFF);
			// align to 8 bytes, plus 3 length bytes
			fieldLen = (fieldLen+7)/8*8 + 3;
			checkBounds(commandBody, position, fieldLen);
			setLConstElement(commandBody, position, sessionParams, IdElement.ID_ELEMENT_TRACKDATA, fieldLen);
			position += fieldLen;

			// Two optional fields follow, each with a one-byte length. A zero length stores
			// nothing and leaves any earlier map value in place.
			checkBounds(commandBody, position, 1);
			fieldLen = commandBody[position] & 0xFF;
			position++;
			checkBounds(commandBody, position, fieldLen);
			if (fieldLen>0)
				setLConstElement(commandBody, position, sessionParams, IdElement.ID_ELEMENT_MAG_CARDHOLDER, fieldLen, false);
			position += fieldLen;

			checkBounds(commandBody, position, 1);
			fieldLen = commandBody[position] & 0xFF;
			position++;
			checkBounds(commandBody, position, fieldLen);
			if (fieldLen>0)
				setLConstElement(commandBody, position, sessionParams, IdElement.ID_ELEMENT_SHARE_PAN, fieldLen, false);
		} else {
			// A chip result is accepted for the chip, contact and contactless requests. For the
			// "any" and "no contactless" requests it is accepted only when bit 0 or bit 1 of the
			// card type byte is set.
			boolean isChip = commandParam==PARAM_SEC_ONLINE_TRANS_CHIP || commandParam==PARAM_SEC_ONLINE_TRANS_CONTACT || commandParam==PARAM_SEC_ONLINE_TRANS_CLESS ||
					((commandParam==PARAM_SEC_ONLINE_TRANS_ANY || commandParam==PARAM_SEC_ONLINE_TRANS_NO_CLESS) && (commandBody[0] & 0x03)!=0);
			if (!isChip)
				throw new MPosControllerException(StringResource.MSG_ERROR_FAILED_CARD_TYPE);

			// Byte 1 is the transaction result, and only 1, 2 and 3 are accepted.
			int transResult = commandBody[1];
			if (transResult!=2 && transResult!=1 && transResult!=3)
				throw new MPosControllerException(StringResource.MSG_ERROR_UNKN_TRANS_RESULT);

			sessionParams.put(IdElement.ID_ELEMENT_EMV_TRANS_RC, String.valueOf(transResult));
			// The stored data skips byte 0, byte 1 and the two status bytes. For example, a
			// 10-byte body stores bytes 2..7 as hex.
			if (commandBody.length>6)
				setLConstElement(commandBody, 2, sessionParams, IdElement.ID_ELEMENT_EMV_TRANS_DATA, commandBody.length-4);
		}
	}

	/**
	 * Everything before the two status bytes is stored as hex; bodies under 20 bytes count as a
	 * failed read.
	 */
	public static void parseEmvReadCard(byte[] commandBody, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		if (commandBody.length<20)
			throw new MPosControllerException(StringResource.MSG_ERROR_FAILED_CARD_READ);

		setLConstElement(commandBody, 0, sessionParams, IdElement.ID_ELEMENT_EMV_READ_DATA, commandBody.length-2);
	}

	/**
	 * Byte 1 must be 0 or 1. The stored data starts at byte 1, so it includes the result byte, and
	 * it stops before the status bytes. A 5-byte body with result 0 stores bytes 1..2. With result
	 * 1, a 5-byte body stores nothing, and any earlier EMV_COMPLETE_DATA value stays in the map.
	 */
	public static void parseEmvCompleteCard(byte[] commandBody, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		if (commandBody.length<5)
			throw new MPosControllerException(StringResource.MSG_ERROR_TOO_SMALL_RESPONSE);

		int transResult = commandBody[1];
		if (transResult!=0 && transResult!=1)
			throw new MPosControllerException(StringResource.MSG_ERROR_UNKN_TRANS_RESULT);

		sessionParams.put(IdElement.ID_ELEMENT_EMV_TRANS_RC, String.valueOf(transResult));
		if (transResult==0 || commandBody.length>5)
			setLConstElement(commandBody, 1, sessionParams, IdElement.ID_ELEMENT_EMV_COMPLETE_DATA, commandBody.length-3);
	}
	
	/**
	 * The info selector goes in the PID slot. For example, PARAM_READ_INFO_DATA gives 7E 10 00 01
	 * 00 00.
	 */
	public static byte[] createReadInfoCommand(int cmdParam) {
		return createViPOSCommand(ID_READ_DEVICE_INFO, 0, cmdParam, null, 0);
	}

	/**
	 * The terminal ID, merchant ID and issuer data are sent as default-charset text bytes. A
	 * missing map entry in those three cases throws NullPointerException from getBytes. The
	 * date-time value is a 14-digit yyyyMMddHHmmss string hex-decoded into 7 bytes, two digits per
	 * byte. It comes from the map when present and from the current clock otherwise. An
	 * unrecognised cmdParam leaves data null and throws MSG_ERROR_NO_ELEMENT.
	 */
	public static byte[] createWriteInfoCommand(int cmdParam, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		byte[] data = null;
		
		if (cmdParam == PARAM_WRITE_INFO_TERM_ID)
    		data = sessionParams.get(IdElement.ID_ELEMENT_NEW_TERMINAL_ID).getBytes();
		else if (cmdParam == PARAM_WRITE_INFO_MERCH_ID)
    		data = sessionParams.get(IdElement.ID_ELEMENT_NEW_MERCHANT_ID).getBytes();
		else if (cmdParam == PARAM_WRITE_INFO_ISSUER_DATA)
    		data = sessionParams.get(IdElement.ID_ELEMENT_NEW_ISSUER_DATA).getBytes();
		else if (cmdParam == PARAM_WRITE_INFO_DATE_TIME) {
			if (sessionParams.containsKey(IdElement.ID_ELEMENT_NEW_DATETIME))
				data = ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_NEW_DATETIME));
			else	
				data = ConvertUtils.hexToByteArray(DateTimeUtils.getDateTimeString("yyyyMMddHHmmss"));
		}
    	
    	if (data==null)
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
		
		return createViPOSCommand(ID_WRITE_DEVICE_INFO, 0, cmdParam, data, 0);
	}

	/**
	 * An empty or missing name is rejected. getCommandTimer waits for no reply to this command.
	 */
	public static byte[] createWriteDeviceBtName(HashMap<Integer, String> sessionParams) throws MPosControllerException {
		String newBTName = sessionParams.get(IdElement.ID_ELEMENT_NEW_BT_NAME);
		if (newBTName==null || newBTName.length()<=0)
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);

		return createViPOSCommand(ID_WRITE_DEVICE_BT_NAME, 0, 0, newBTName.getBytes(), 0);
	}	
	
	/**
	 * A stored random of at least 32 hex characters is reused, taking its first 16 bytes.
	 * Otherwise 16 fresh bytes are generated and their hex is stored, so the next call sends the
	 * same value. Any exception while reading or generating the value is reported as
	 * MSG_ERROR_PROC_ELEMENT.
	 */
	public static byte[] createAuthCommand(int cmdParam, HashMap<Integer, String> sessionParams) throws MPosControllerException {
    	byte[] data = null;
    	// get random to struct
    	try {
    		// send to device for calc MAC
    		String random = sessionParams.get(IdElement.ID_ELEMENT_TERMINAL_RANDOM);
    		if (random!=null && random.length()>=32)
    			data = ConvertUtils.hexToByteArray(random.substring(0, 32));
    	
    		// if it bad number, create new
    		if (data==null) {
    			data = DiffUtils.getRandom(0x10);
    			sessionParams.put(IdElement.ID_ELEMENT_TERMINAL_RANDOM, ConvertUtils.byteArrayToHex(data));
    		}
    	
    	} catch (Exception e) {
    		throw new MPosControllerException(StringResource.MSG_ERROR_PROC_ELEMENT);
    	}
    	
    	return createViPOSCommand(ID_AUTH_DEVICE, 0, cmdParam, data, 0);
	}

	/**
	 * Uses the stored master key when present, otherwise 16 bytes of 0xFF. The RANDOM_BYTES value
	 * must decode to at least 8 bytes, and that check runs before the key-length check. The result
	 * of CryptUtils.Encrypt3DesECB over those bytes is sent as the payload, and any failure there
	 * is logged and reported as MSG_ERROR_CRYPTO_FAIL.
	 */
	public static byte[] createExternalAuthCommand(int cmdParam, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		// get key: FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF or stored value
    	byte[] key = null;

    	if (sessionParams.containsKey(IdElement.ID_ELEMENT_MASTER_KEY))
    		key = ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_MASTER_KEY));
    	else 
    		// FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF
        	key = MemUtils.newByteBuffer(0x10, (byte)0xFF);
    	
    	byte[] data = ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_RANDOM_BYTES));
    	if (data.length<8)
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);

    	// key not correct
    	if (key==null || key.length!=0x10)
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_KEYS);
    	
    	// encrypt data block by 8 random bytes
    	try {
    		data = CryptUtils.Encrypt3DesECB(data, key);
    	} catch (Exception e) {
    		LogWriter.writeException(e);
    		throw new MPosControllerException(StringResource.MSG_ERROR_CRYPTO_FAIL);
    	}
    	
    	return createViPOSCommand(ID_EXTERNAL_AUTH_DEVICE, 0, 0, data, 0);
	}
	
	/**
	 * The requested size travels in the le trailer, not in a payload. For example, size 8 gives 80
	 * 14 00 00 00 08, and zero or a negative size falls back to 16 (0x10).
	 */
	public static byte[] createGetRandomCommand(int cmdParam) {
		return createViPOSCommand(ID_GET_RANDOM, 0, 0, null, cmdParam>0 ? cmdParam : PARAM_RANDOM_SIZE_16);
	}

	/**
	 * cmdParam is split into a version byte and a PID byte, so PARAM_SET_MASTER_KEY 0xF0 is sent
	 * as 00 F0. Setting the master key needs 32 hex characters, giving 16 bytes. Updating the
	 * master key appends an 8-hex MAC to the 32-hex key, giving 20 bytes. Any other cmdParam
	 * throws MSG_ERROR_NO_ELEMENT.
	 */
	public static byte[] createUpdateKey(int cmdParam, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		byte[] data = null;
        int ver = (cmdParam/256) & 0xFF;
        int cmdPID = cmdParam & 0xFF;
        String key = null;
        
        if (cmdParam==PARAM_SET_MASTER_KEY) {
        	key = sessionParams.get(IdElement.ID_ELEMENT_MASTER_KEY);
        	if (key==null || key.length()!=32) {
        		LogWriter.writeE("Error master key, length: %s", key==null ? "null" : String.valueOf(key.length()));
        		throw new MPosControllerException(StringResource.MSG_ERROR_NO_KEYS);
        	}
        	data = ConvertUtils.hexToByteArray(key);
        } else if (cmdParam==PARAM_UPDATE_MASTER_KEY) {
        	// get encrypted key and its MAC
        	key = sessionParams.get(IdElement.ID_ELEMENT_UMASTER_KEY);
        	String mac = sessionParams.get(IdElement.ID_ELEMENT_UMASTER_KEY_CHK);
        	
        	if (key==null || key.length()!=32) {
        		LogWriter.writeE("Error umaster key, length: %s", key==null ? "null" : String.valueOf(key.length()));
        		throw new MPosControllerException(StringResource.MSG_ERROR_NO_KEYS);
        	}
        	if (mac==null || mac.length()!=8) {
        		LogWriter.writeE("Error umaster key MAC, length: %s", mac==null ? "null" : String.valueOf(mac.length()));
            	throw new MPosControllerException(StringResource.MSG_ERROR_NO_KEYS);
        	}

        	key += mac;
        	data = ConvertUtils.hexToByteArray(key);
        } else if (cmdParam==PARAM_UPDATE_TRACK_KEY || cmdParam==PARAM_UPDATE_PIN_KEY || cmdParam==PARAM_UPDATE_EMV_KEY) {
        	// get encrypted key and its MAC
        	String spIV = "0000000000000000";
        	// Each of the three branches below replaces these defaults with map values, which may
        	// be null and are checked next.
        	String key1 = "";
        	String mac = "";
        	
            if (cmdParam==PARAM_UPDATE_TRACK_KEY) {
            	key1 = sessionParams.get(IdElement.ID_ELEMENT_TRACK_KEY);
            	mac = sessionParams.get(IdElement.ID_ELEMENT_TRACK_KEY_CHK);
            } else if (cmdParam==PARAM_UPDATE_PIN_KEY) {
            	key1 = sessionParams.get(IdElement.ID_ELEMENT_PIN_KEY);
            	mac = sessionParams.get(IdElement.ID_ELEMENT_PIN_KEY_CHK);
            } else if (cmdParam==PARAM_UPDATE_EMV_KEY) {
            	key1 = sessionParams.get(IdElement.ID_ELEMENT_EMV_KEY);
            	mac = sessionParams.get(IdElement.ID_ELEMENT_EMV_KEY_CHK);
            }
            
            // check length
        	if (key1==null || (key1.length()!=32 && key1.length()!=48)) {
        		LogWriter.writeE("Error update key, length: %s", key1==null ? "null" : String.valueOf(key1.length()));
        		throw new MPosControllerException(StringResource.MSG_ERROR_BAD_KEYS);
        	}
        	
        	if (mac==null || mac.length()!=8) {
        		LogWriter.writeE("Error update key ("+cmdParam+") MAC, length: %s", mac==null ? "null" : String.valueOf(mac.length()));
            	throw new MPosControllerException(StringResource.MSG_ERROR_BAD_KEYS);
        	}
        	
        	
        	// prepend key length
        	key1 = String.format("00%02X", key1.length()/2)+key1;
        	// join IV
        	key1 += spIV;
        	// join MAC
        	key1 += mac;
        	data = ConvertUtils.hexToByteArray(key1);
        }

        // data is still null only when cmdParam matched none of the supported key types.
        if (data==null) {
    		LogWriter.writeE("Error. Unsupported updating key, cmdParam: %d", cmdParam);
        	throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
        }
		return createViPOSCommand(ID_UPDATE_KEY, ver, cmdPID, data, 0);
	}
	
	/**
	 * The key length in bits is sent as two big-endian bytes: the default 1024 becomes 04 00 and
	 * 2048 becomes 08 00. A non-numeric map value throws NumberFormatException from
	 * Integer.valueOf.
	 */
	public static byte[] createGenerateKeyPairCommand(HashMap<Integer, String> sessionParams) {
		int keyLen = 1024;
		if (sessionParams.containsKey(IdElement.ID_ELEMENT_PUBLIC_KEY_LENGTH))
			keyLen = Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_PUBLIC_KEY_LENGTH));
		return createViPOSCommand(ID_GENERATE_KEY_PAIR, 0, 0, ConvertUtils.hexToByteArray(String.format("%04X", keyLen)), 0);
	}

	public static byte[] createExportPublicKeyCommand() {
		return createViPOSCommand(ID_EXPORT_PUBLIC_KEY, 0, 0, null, 0);
	}
	
	/**
	 * The map is not read; the command only requests an 8-byte response through the le trailer.
	 */
	public static byte[] createGetPinCommand(HashMap<Integer, String> sessionParams) {
		return createViPOSCommand(ID_GET_PIN, 0, 0, null, 8);
	}
	
	public static byte[] createReadTracksCommand(int cmdParam) {
		return createViPOSCommand(ID_READ_TRACKS, 0, cmdParam, null, 0);
	}
	
	/**
	 * Splits a two-byte config selector. For example, PARAM_CONFIG_GET_TERMINAL_ID 0x0201 becomes
	 * 02 01, and PARAM_CONFIG_GET_FW_VER 0x0500 becomes 05 00.
	 */
	public static byte[] createGetConfigCommand(int cmdParam) {
        int ver = (cmdParam/256) & 0xFF;
        int cmdPID = cmdParam & 0xFF;
		return createViPOSCommand(ID_PROCESS_CONFIG, ver, cmdPID, null, 0);
	}
	
	/**
	 * Selectors without a case here, including the DEL_ALL and GET values, leave data null, so the
	 * packet has no payload and no exception is thrown. For example, PARAM_EMV_CONFIG_DEL_ALL_AID
	 * sends 7E 44 00 22 with just the le trailer.
	 */
	public static byte[] createUpdateConfigCommand(int cmdParam, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		byte[] data = null;
		int ver = (cmdParam/256) & 0xFF;
		int cmdPID = cmdParam & 0xFF;
		
		if (cmdParam==PARAM_CONFIG_SET_TERMINAL_ID) {
			// The terminal ID is formatted to 8 characters and sent as text. Currency and country
			// codes are formatted to 4 characters and hex-decoded, so "0123" becomes the two bytes
			// 01 23.
			data = FormatUtils.getLeftFormatZero(sessionParams.get(IdElement.ID_ELEMENT_NEW_TERMINAL_ID), 8).getBytes();
		} else if (cmdParam==PARAM_CONFIG_SET_CURRENCY_CODE) {
			data = ConvertUtils.hexToByteArray(FormatUtils.getLeftFormatZero(sessionParams.get(IdElement.ID_ELEMENT_NEW_CURRENCY_CODE), 4));
		} else if (cmdParam==PARAM_CONFIG_SET_COUNTRY_CODE) {
			data = ConvertUtils.hexToByteArray(FormatUtils.getLeftFormatZero(sessionParams.get(IdElement.ID_ELEMENT_NEW_COUNTRY_CODE), 4));
		} else if (cmdParam==PARAM_CONFIG_SET_BT_NAME) {
			String newBTName = sessionParams.get(IdElement.ID_ELEMENT_NEW_BT_NAME);
			if (newBTName==null || newBTName.length()<=0)
	    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
	    	data = newBTName.getBytes();			
		} else if (cmdParam==PARAM_EMV_CONFIG_GET_AID) {
			try {
				// The AID to read is looked up at key index + ID_ELEMENT_EMV_AID_TABLE and sent as
				// one length byte followed by its bytes. For example, a 14-hex AID is sent with
				// length 07.
				int idx = Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND));
				String aid = sessionParams.get(idx+IdElement.ID_ELEMENT_EMV_AID_TABLE);
				data = ConvertUtils.hexToByteArray(String.format("%02X", aid.length()/2)+aid);
			} catch (Exception e) {
				LogWriter.writeException(e);
				throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
			}
		} else if (cmdParam==PARAM_EMV_CONFIG_ADD_AID || cmdParam==PARAM_EMV_CONFIG_DEL_AID || 
				cmdParam==PARAM_EMV_CONFIG_ADD_CAPK || cmdParam==PARAM_EMV_CONFIG_DEL_CAPK ||
				cmdParam==PARAM_EMV_CONFIG_SET_COMMON) {
			try {
				if (cmdParam==PARAM_EMV_CONFIG_ADD_AID) {
					// ADD records come from the table entry at the current index; the AID and CAPK
					// tables are keyed from different base IDs.
					data = ConvertUtils.hexToByteArray(sessionParams.get(Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND))+IdElement.ID_ELEMENT_EMV_AID_TABLE));
				} else if (cmdParam==PARAM_EMV_CONFIG_ADD_CAPK) {
					data = ConvertUtils.hexToByteArray(sessionParams.get(Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND))+IdElement.ID_ELEMENT_EMV_CAPK_TABLE));

				} else if (cmdParam==PARAM_EMV_CONFIG_DEL_AID) {
					String aid = sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_DEL_AID);
					// The deleted AID is sent as one length byte followed by the AID bytes, the
					// same layout used for PARAM_EMV_CONFIG_GET_AID.
					data = ConvertUtils.hexToByteArray(String.format("%02X%s", aid.length()/2, aid));
				} else if (cmdParam==PARAM_EMV_CONFIG_DEL_CAPK) {
					// The RID hex is followed by the key index written as two decimal digits. For
					// example, a 10-hex RID with index 5 becomes RID + "05", which is 6 bytes.
					data = ConvertUtils.hexToByteArray(String.format("%s%02d", sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_DEL_RID), Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_DEL_PBKIX))));
				} else if (cmdParam==PARAM_EMV_CONFIG_SET_COMMON) {
					data = ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_COMMON));
				}
				
				if (data==null) {
		    		LogWriter.writeE("Error. Fail create emv config record, cmdParam: %d, curInd: %s", cmdParam, sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND));
					throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
				}
				
				// The index advances only after a record has been built, and it wraps at the table
				// size. For example, index 2 with size 3 goes to 0, so repeated ADD calls cycle
				// through the whole table. A failure above throws first, leaving the index
				// unchanged.
				if (cmdParam==PARAM_EMV_CONFIG_ADD_AID || cmdParam==PARAM_EMV_CONFIG_ADD_CAPK) {
					int curInd = Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND));	// current index
					int maxInd = cmdParam==PARAM_EMV_CONFIG_ADD_AID ? 
							Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_AID_SIZE)) :
							Integer.valueOf(sessionParams.get(IdElement.ID_ELEMENT_EMV_CAPK_SIZE));	// max index
					if (++curInd >= maxInd)	// update index for upload config
						curInd = 0;
					sessionParams.put(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND, String.valueOf(curInd));
				}
				
			} catch (Exception e) {
				LogWriter.writeException(e);
				throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
			}
			
		}

		return createViPOSCommand(ID_PROCESS_CONFIG, ver, cmdPID, data, 0);
	}
	
	/**
	 * Builds the payload shared by online and balance commands, keyed on the full 16-bit step
	 * value. Read-card steps return null, which means no payload. Start steps send a timer,
	 * amount, date, time and a final byte. Complete steps send the host result, the amount for
	 * balance only, and issuer tags. Every failure inside the try is logged and rethrown as
	 * MSG_ERROR_NO_ELEMENT.
	 */
	protected static byte[] createTransDataCommand(int commandPID, HashMap<Integer, String> sessionParams, boolean isBalance) throws MPosControllerException {
		byte[] data = null;
		
		// no data is sent in the card reading packet
		if (commandPID==PARAM_EMV_ONLINE_READ_CARD || commandPID==PARAM_EMV_BALANCE_READ_CARD || commandPID==PARAM_SEC_ONLINE_READ_CHIP)
			return data;

    	try {
	    	if (commandPID==PARAM_EMV_ONLINE_TRANS || commandPID==PARAM_EMV_BALANCE_TRANS || commandPID==PARAM_SEC_ONLINE_TRANS_ANY || 
					commandPID==PARAM_SEC_ONLINE_TRANS_MAG || commandPID==PARAM_SEC_ONLINE_TRANS_CLESS || commandPID==PARAM_SEC_ONLINE_TRANS_CONTACT ||
					commandPID==PARAM_SEC_ONLINE_TRANS_CHIP || commandPID==PARAM_SEC_ONLINE_TRANS_NO_CLESS) {
	    		// A balance request overwrites any amount in the shared map with twelve zeros, and
	    		// that value then satisfies the amount check in the later balance completion step.
	    		if (isBalance)
	    			sessionParams.put(IdElement.ID_ELEMENT_AMOUNT, "000000000000");
	    			
	    		if (!sessionParams.containsKey(IdElement.ID_ELEMENT_AMOUNT)) 
	    			throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
	    		
				String timer = String.format("%02X", 90);
				String tranDate = sessionParams.get(IdElement.ID_ELEMENT_DATE);
				String tranTime = sessionParams.get(IdElement.ID_ELEMENT_TIME);
				String smallData = "00";
				// If either the date or the time is missing, both are regenerated from a single
				// Date, so they always describe the same moment.
				if (tranDate==null || tranTime==null) {
					Date dt = new Date();
					tranDate = DateTimeUtils.getDateTimeString(dt, "yyMMdd");
					tranTime = DateTimeUtils.getDateTimeString(dt, "HHmmss");
				}

	    		// The hex string is 2+12+6+6+2 = 28 digits, which is 14 bytes. For example, amount
	    		// "1500" becomes "000000001500", which decodes to 00 00 00 00 15 00.
	    		String tranData = timer + FormatUtils.getLeftFormatZero(sessionParams.get(IdElement.ID_ELEMENT_AMOUNT), 12) +
    				FormatUtils.getLeftFormatZero(tranDate, 6) +
    				FormatUtils.getLeftFormatZero(tranTime, 6) +
    				smallData;
	    		
	    		data = ConvertUtils.hexToByteArray(tranData);
			} else if (commandPID==PARAM_EMV_ONLINE_COMPLETE || commandPID==PARAM_EMV_BALANCE_COMPLETE || commandPID==PARAM_SEC_ONLINE_COMPLETE_CHIP) {
	    		if (!sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_ONLINE_RESULT) || !sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_AUTH_CODE)) 
	    			throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);

	    		// input 1 byte Host response
	    		int hostResponse = Integer.parseInt(sessionParams.get(IdElement.ID_ELEMENT_EMV_ONLINE_RESULT));
	    		// Only "0" and "1" are accepted, and the value is re-sent as two digits, for
	    		// example 01.
	    		if (hostResponse!=0 && hostResponse!=1)
	        		throw new MPosControllerException(StringResource.MSG_ERROR_BAD_ELEMENT);

	    		if (isBalance && !sessionParams.containsKey(IdElement.ID_ELEMENT_AMOUNT))
	    			throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);

	    		// Tags are emitted in the order given by "918A7172". Tags 91, 71 and 72 are
	    		// included only when present in the map, while 8A is always set from the auth
	    		// code.
	    		TagStore ts = new TagStore();
	    		if (sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_ISSUER_AUTH_DATA))
	    			ts.setValue("91", sessionParams.get(IdElement.ID_ELEMENT_EMV_ISSUER_AUTH_DATA));
	    		ts.setValue("8A", sessionParams.get(IdElement.ID_ELEMENT_EMV_AUTH_CODE));
	    		if (sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_SCRIPT_71))
	    			ts.setValue("71", sessionParams.get(IdElement.ID_ELEMENT_EMV_SCRIPT_71));
	    		if (sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_SCRIPT_72))
	    			ts.setValue("72", sessionParams.get(IdElement.ID_ELEMENT_EMV_SCRIPT_72));
	    		
	    		String tranData = FormatUtils.getLeftFormatZero(sessionParams.get(IdElement.ID_ELEMENT_EMV_ONLINE_RESULT), 2) + (isBalance ? FormatUtils.getLeftFormatZero(sessionParams.get(IdElement.ID_ELEMENT_AMOUNT), 12) : "") + 
	    			ts.getTagList("918A7172");
	    		
	    		data = ConvertUtils.hexToByteArray(tranData);
			} 
	    	
	    	if (data==null)
	    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
	    	
    	} catch (Exception e) {
    		LogWriter.writeException(e);
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
    	}
    	
		return data;		
	}
	
	/**
	 * The step value is split into the version and PID bytes, for example 0xC600 into C6 00, while
	 * the unsplit value is passed to createTransDataCommand to choose the payload.
	 */
	public static byte[] createOnlineCommand(int commandPID, HashMap<Integer, String> sessionParams) throws MPosControllerException {
        int ver = (commandPID/256) & 0xFF;
        int cmdPID = commandPID & 0xFF;

        return createViPOSCommand(ID_ONLINE_OPERATION, ver, cmdPID, createTransDataCommand(commandPID, sessionParams, false), 0);
	}
	
	/**
	 * Same as createOnlineCommand, but with the balance command ID and balance payload rules. For
	 * example, PARAM_EMV_BALANCE_COMPLETE 0x100 is sent as 01 00.
	 */
	public static byte[] createEmvBalanceCommand(int commandPID, HashMap<Integer, String> sessionParams) throws MPosControllerException {
        int ver = (commandPID/256) & 0xFF;
        int cmdPID = commandPID & 0xFF;

        return createViPOSCommand(ID_BALANCE_EMV, ver, cmdPID, createTransDataCommand(commandPID, sessionParams, true), 0);
	}

	/**
	 * commandPID is not used. The requested tag list is hex-decoded from the map and sent with
	 * zeroed parameters.
	 */
	public static byte[] createEmvGetTagsListCommand(int commandPID, HashMap<Integer, String> sessionParams) throws MPosControllerException {
		if (!sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_OBJ_LIST)) 
			throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);

        return createViPOSCommand(ID_GET_EMV_TAG_LIST, 0, 0, ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_EMV_OBJ_LIST)), 0);
	}

	/**
	 * Splits the step as above, so PARAM_EMV_CORRECT_READ_SCRIPT 0x100 becomes 01 00. No payload
	 * is sent.
	 */
	public static byte[] createEmvCorrectCommand(int commandPID) {
        int ver = (commandPID/256) & 0xFF;
        int cmdPID = commandPID & 0xFF;

		return createViPOSCommand(ID_CORRECT_EMV, ver, cmdPID, null, 0);
	}	
		
	public static byte[] createImportPublicKeyCommand(int commandPID, HashMap<Integer, String> sessionParams) {
		return null;
	}	
	
	public static byte[] createDisplayTextCommand(HashMap<Integer, String> sessionParams) throws MPosControllerException {
		try {
			
			if (!sessionParams.containsKey(IdElement.ID_ELEMENT_LINE_NUMBER) || !sessionParams.containsKey(IdElement.ID_ELEMENT_LINE_TEXT))
	    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
	    	
	    	String lineNumberStr = sessionParams.get(IdElement.ID_ELEMENT_LINE_NUMBER);
	    	byte[] lineContent = sessionParams.get(IdElement.ID_ELEMENT_LINE_TEXT).getBytes("GB2312");
	    	
	    	if (lineNumberStr.length()<=0 || !DiffUtils.isNumeric(lineNumberStr))
	    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);
	    			
	        int cmdPID = Integer.parseInt(lineNumberStr);
			
	        return createViPOSCommand(HelperViPos.ID_DISPLAY_TEXT, cmdPID, 0x00, lineContent, 0);

		} catch (Exception e) {
			LogWriter.writeException(e);
			throw new MPosControllerException(StringResource.MSG_ERROR_BAD_ELEMENT);
		}
	}	
		
	/**
	 * Follows the same steps as createExternalAuthCommand, but the key comes only from
	 * ID_ELEMENT_DELFS_KEY, with no default. That value must decode to exactly 16 bytes and the
	 * random bytes to at least 8. getCommandTimer allows 90 seconds for this command.
	 */
	public static byte[] createDeleteFileSystemCommand(HashMap<Integer, String> sessionParams) throws MPosControllerException {
		
		byte[] mac = ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_DELFS_KEY));
		byte[] data = ConvertUtils.hexToByteArray(sessionParams.get(IdElement.ID_ELEMENT_RANDOM_BYTES));
    	if (data.length<8)
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_ELEMENT);

    	// key not correct
    	if (mac.length!=0x10)
    		throw new MPosControllerException(StringResource.MSG_ERROR_NO_KEYS);
    	
    	// encrypt data block by 8 random bytes
    	try {
    		data = CryptUtils.Encrypt3DesECB(data, mac);
    	} catch (Exception e) {
    		LogWriter.writeException(e);
    		throw new MPosControllerException(StringResource.MSG_ERROR_CRYPTO_FAIL);
    	}

    	return createViPOSCommand(ID_DELETE_FILE_SYSTEM, 0, 0, data, 0);
	}

	/**
	 * Maps a status word from preprocViPOSCommand to a message resource. Unknown codes fall back
	 * to a generic text followed by both bytes in hex; for example, 0x6A81 gives the unknown-error
	 * text followed by [6A 81].
	 */
	public static String getDeviceErrorText(int errCode) {
		String errText;
		switch (errCode) {
			case 0x6581:
				errText = StringResource.ERR_VI218_65_81;
				break;
			case 0x6700:
				errText = StringResource.ERR_VI218_67_00;
				break;
			case 0x6982:
				errText = StringResource.ERR_VI218_69_82;
				break;
			case 0x6985:
				errText = StringResource.ERR_VI218_69_85;
				break;
			case 0x6986:
				errText = StringResource.ERR_VI218_69_86;
				break;
			case 0x6989:
				errText = StringResource.ERR_VI218_69_89;
				break;
			case 0x6A80:
				errText = StringResource.ERR_VI218_6A_80;
				break;
			case 0x6A84:
				errText = StringResource.ERR_VI218_6A_84;
				break;
			case 0x6A86:
				errText = StringResource.ERR_VI218_6A_86;
				break;
			case 0x6C00:
				errText = StringResource.ERR_VI218_6C_00;
				break;
			case 0x6E00:
				errText = StringResource.ERR_VI218_6E_00;
				break;
			case 0x6F10:
				errText = StringResource.ERR_VI218_6F_10;
				break;
			case 0x7100:
				errText = StringResource.ERR_VI218_71_00;
				break;
			case 0x7101:
				errText = StringResource.ERR_VI218_71_01;
				break;
			case 0x7102:
				errText = StringResource.ERR_VI218_71_02;
				break;
			case 0x7103:
				errText = StringResource.ERR_VI218_71_03;
				break;
			case 0x7104:
				errText = StringResource.ERR_VI218_71_04;
				break;
			case 0x7105:
				errText = StringResource.ERR_VI218_71_05;
				break;
			case 0x7106:
				errText = StringResource.ERR_VI218_71_06;
				break;
			case 0x7107:
				errText = StringResource.ERR_VI218_71_07;
				break;
			case 0x7108:
				errText = StringResource.ERR_VI218_71_08;
				break;
			case 0x7109:
				errText = StringResource.ERR_VI218_71_09;
				break;
			case 0x710A:
				errText = StringResource.ERR_VI218_71_0A;
				break;
			case 0x710B:
				errText = StringResource.ERR_VI218_71_0B;
				break;
			case 0x710C:
				errText = StringResource.ERR_VI218_71_0C;
				break;
			case 0x710D:
				errText = StringResource.ERR_VI218_71_0D;
				break;
			case 0x9100:
				errText = StringResource.ERR_VI218_91_00;
				break;
			case 0x9200:
				errText = StringResource.ERR_VI218_92_00;
				break;
			case 0x9300:
				errText = StringResource.ERR_VI218_93_00;
				break;
			case 0x9400:
				errText = StringResource.ERR_VI218_94_00;
				break;
			case 0x9500:
				errText = StringResource.ERR_VI218_95_00;
				break;
			case 0x9600:
				errText = StringResource.ERR_VI218_96_00;
				break;
			case 0x9700:
				errText = StringResource.ERR_VI218_97_00;
				break;
			case 0x9800:
				errText = StringResource.ERR_VI218_98_00;
				break;
			case 0x9900:
				errText = StringResource.ERR_VI218_99_00;
				break;
			case 0xCCFF:
				errText = StringResource.ERR_VI218_CC_FF;
				break;
			default:
				errText = String.format("%s [%02X %02X]", StringResource.ERR_VI218_UNK, (errCode/256) & 0xFF, errCode & 0xFF);
				break;
		}
		return errText;
	}

}
