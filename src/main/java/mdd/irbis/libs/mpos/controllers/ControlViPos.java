/*
 * Drives a ViPOS card reader by turning high-level operations into a queue of device commands,
 * building the byte buffer for each queued item, and parsing each reply back into the shared
 * session map m_sessionParams. createCommandQueue fills m_commandQueue from a command id and an
 * attribute. createCommandMessage turns the head item into a CommMessage with a timeout.
 * processCommandMessage and processViPOSMessage check the transport result and the status word,
 * store parsed values in the session and may append follow-up items such as further firmware
 * blocks or batch commands. EMV application records and CA public keys are first encoded into
 * session entries by prepareEmvConfig and prepareEmvPublicKeys, and the load commands consume
 * those entries later. The normalised firmware version read from the device selects record
 * formats, fallback handling and the firmware upload path, so the version query is queued ahead of
 * the steps that depend on it.
 */
package mdd.irbis.libs.mpos.controllers;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import mdd.irbis.libs.mpos.comms.CommBasic;
import mdd.irbis.libs.mpos.comms.CommCodes;
import mdd.irbis.libs.mpos.comms.CommMessage;
import mdd.irbis.libs.mpos.utils.EmvTagId;
import mdd.irbis.libs.mpos.utils.LogWriter;
import mdd.irbis.libs.mpos.utils.RSACoder;
import mdd.irbis.libs.mpos.utils.TLVItem;
import mdd.irbis.libs.mpos.utils.TLVParser;
import mdd.irbis.libs.utils.ConvertUtils;
import mdd.irbis.libs.utils.CryptUtils;
import mdd.irbis.libs.utils.FormatUtils;
import mdd.irbis.libs.utils.LenUtils;
import mdd.irbis.libs.utils.MemUtils;
import mdd.irbis.libs.utils.TagStore;
import mdd.irbis.libs.utils.TagUtils;

/**
 * Контроллер устройства ВИПОС
 */
public class ControlViPos extends ControlMPos {

    /**
     * Tag of the TLV items in a decrypted firmware script whose values become batch commands;
     * createCommandList(byte[]) compares each item's id as hex text, ignoring case, and skips
     * items with any other tag.
     */
    protected static final String FW_TAG_COMMAND = "DF33";
    /**
     * Tags under which getFirmwareScriptDataset stores the hex-encoded public and private key;
     * only the public-key TLV is handed out, and setFirmwareUpdateScript reads the private key
     * back from the stored dataset.
     */
    protected static final String FW_TAG_PUBKEY = "DF31";
    protected static final String FW_TAG_PRIVKEY = "DF32";

    /**
     * processResultCode accepts a retry code while the counter is at most this value. Starting
     * from 0 the counter goes 0→1→2→3, so three retry codes in a row are tolerated and a fourth
     * throws the device error text.
     */
    private static final int MAX_REPEAT_COUNT = 2;
    /**
     * Shared by all commands of the controller and reset only when a 0x9000 reply arrives, so
     * retry codes spread over several commands without a success between them add up.
     */
    private int m_repeatCounter = 0;

    /**
     * Byte offset of the next firmware block to send. It is reset when a firmware update is
     * queued, advanced by FIRMWARE_BLOCK_SIZE each time a data block buffer is built, and also
     * used for the progress percentage and the decision to queue another block.
     */
    private int m_firmwareOffset = 0;

    // Сигнатуры прошивок
    private final String VERSION_SIGNATURE_1_1_0 = "131105-Vi218-V4.01";    // Устройства ревизии 1.1.0
    /**
     * Matched as a case-insensitive substring of the device's version text; processFirmwareVersion
     * keeps this prefix plus the single character that follows it.
     */
    private final String VERSION_SIGNATURE_1_5_x = "Vi218_1.5.";            // Устройства ревизии 1.5.x

    /**
     * Reports every command id as available, so no command is filtered out before
     * createCommandQueue.
     */
    @Override
    public boolean isOperationAvailable(String idCommand) {
        return true;
    }

    /**
     * Like isOperationAvailable, this accepts any command id without checking it.
     */
    @Override
    public boolean isOperationSupported(String idCommand) {
        return true;
    }

    /**
     * Returns -1 when ID_ELEMENT_FW_VER_SET is absent, which is before the firmware version command
     * has been answered. Otherwise it is a plain case-insensitive string comparison, so
     * "Vi218_1.1.0" sorts before "Vi218_1.5.6".
     */
    private int compareFirmwareVersion(String version) {
        if (!m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_SET))
            return -1;
        return m_sessionParams.get(IdElement.ID_ELEMENT_FW_VER_SET).compareToIgnoreCase(version);
    }

    /**
     * Parses the common part once, clears the current configuration, and for firmware at or above
     * VI218_VERSION_1_5_6 also stores a TLV common record. Each custom entry from offset on is
     * then encoded into consecutive table slots starting at 0. For example, offset 2 with 5
     * entries fills slots 0..2 and sets the size to 3. Any parse error or missing mandatory tag is
     * logged and turned into MSG_ERROR_PROCESS_EMV_CONFIG. Entries already put before the failure
     * stay in the session, and the size and index are not written.
     */
    @Override
    public void prepareEmvConfig(String emvCommonConfig, String[] emvCustomConfig, int offset) throws MPosControllerException {
        try {
            TagStore customStore = new TagStore();
            TagStore commonStore = new TagStore();

            // Парсинг общей части конфигурации
            commonStore.parseTagList(emvCommonConfig);

            // Очистка текущей EMV конфигурации
            clearEmvConfig();
            
            // Before the version reply has been stored, compareFirmwareVersion returns -1. In that
            // case no common record is stored, and every AID is encoded in the 1.1.0 layout.
            if(this.compareFirmwareVersion(VI218_VERSION_1_5_6)>=0){
            	// Параметры работы процессинга общие для всех ключей и не устанавливаются для каждого AID в отдельности
            	m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CFG_COMMON, getCommonEmvRecord_1_5_3(commonStore));
            }
            // Формирование и загрузка уникальных записей по каждому AID
            int elementsCount = 0;
            if (emvCustomConfig != null) {
                // If offset is at or beyond the array length, the loop does not run and the size
                // is published as 0.
                for (int i=offset; i<emvCustomConfig.length; i++) {
                    // The store is reused for every entry, so clearing it first makes each entry's
                    // lookups see only that entry's tags.
                    customStore.clear();
                    customStore.parseTagList(emvCustomConfig[i]);

                    // Параметры работы процессинга, уникальные для каждого AID в отдельности
                    m_sessionParams.put(IdElement.ID_ELEMENT_EMV_AID_TABLE + elementsCount,
                            (this.compareFirmwareVersion(VI218_VERSION_1_5_6)<0)?getCustomEmvRecord_1_1_0(customStore, commonStore):getCustomEmvRecord_1_5_3(customStore, commonStore, false));
                    // Counted separately from i because i starts at offset while slots start at 0.
                    elementsCount ++;
                }
            }

            // Сбросить текущий индекс и установить количество записей
            m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND, String.valueOf(0));
            // Written only after every record has been encoded; an exception skips this and the
            // index reset above.
            m_sessionParams.put(IdElement.ID_ELEMENT_EMV_AID_SIZE, String.valueOf(elementsCount));
        } catch(Exception cause) {
            // Ошибка подготовки EMV конфигурации
            LogWriter.writeException(cause);
            throw new MPosControllerException(StringResource.MSG_ERROR_PROCESS_EMV_CONFIG);
        }
    }

    // Получение списка AID из EMV конфигурации
    private void getAidsFromEmvConfig(String[] emvCustomConfig) throws MPosControllerException {
        // Unlike prepareEmvConfig, this stores only the raw AID value (tag 9F06) of each entry,
        // not an encoded record. It is used when the device's AID configuration is to be read
        // back. Entries without 9F06 are skipped, so slots stay contiguous. For example, three
        // entries where the second lacks 9F06 give slots 0 and 1 and a size of 2.
        try {
            TagStore customStore = new TagStore();

            // Очистка текущей EMV конфигурации
            clearEmvConfig();

            // Формирование и загрузка записей по каждому AID
            int elementsCount = 0;
            if (emvCustomConfig != null) {
                for (int i=0; i<emvCustomConfig.length; i++) {
                    customStore.clear();
                    customStore.parseTagList(emvCustomConfig[i]);
                    // Пропускаем запись конфигурации, если нет AID в теге 9F06
                    if (!customStore.isExists(EmvTagId.TAG_AID_9F06)) continue;
                    // This slot is later overwritten by the GET_AID reply, because
                    // processViPOSMessage writes to ID_ELEMENT_EMV_AID_TABLE plus the current
                    // index, which is reset to 0 below.
                    m_sessionParams.put(IdElement.ID_ELEMENT_EMV_AID_TABLE + elementsCount, customStore.getValue(EmvTagId.TAG_AID_9F06));
                    elementsCount++;
                }
            }

            // Сбросить текущий индекс и установить количество записей
            m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND, String.valueOf(0));
            // createCommandQueue reads this size right after the call and queues one GET_AID
            // command per slot.
            m_sessionParams.put(IdElement.ID_ELEMENT_EMV_AID_SIZE, String.valueOf(elementsCount));
        } catch(Exception cause) {
            // Ошибка подготовки EMV конфигурации
            LogWriter.writeException(cause);
            throw new MPosControllerException(StringResource.MSG_ERROR_PROCESS_EMV_CONFIG);
        }
    }

    /**
     * A null value and an empty string both count as missing. The exception message shows the tag
     * id in hex, e.g. 0x9F06 as "9F06". The exception reaches the catch of the calling prepare
     * method.
     */
    private String getTagValueThrowsIfNoExists(TagStore customStore, int tagId) throws Exception {
        String value = customStore.getValue(tagId);
        if (value == null || value.length() <= 0)
            throw new Exception(String.format("Mandatory tag not exists: %X", tagId));
        return value;
    }

    /**
     * The AID-level value wins; the common store is consulted only when the custom value is null
     * or empty, and the call throws only when both are.
     */
    private String getTagValueFullConfigThrowsIfNoExists(TagStore commonStore, TagStore customStore, int tagId) throws Exception {
        String value = customStore.getValue(tagId);
        if (value == null || value.length() <= 0) {
            value = commonStore.getValue(tagId);
        }
        if (value == null || value.length() <= 0)
            throw new Exception(String.format("Mandatory tag not exists in common and AID config: %X", tagId));
        return value;
    }

    /**
     * Looks only in the given store and never throws. An empty value is replaced by the default
     * just like a missing one.
     */
    private String getTagValueWithDefault(TagStore customStore, int tagId, String defValue) throws Exception {
        String value = customStore.getValue(tagId);
        if (value == null || value.length() <= 0)
            value = defValue;
        return value;
    }

    /**
     * Lookup order is custom store, then common store, then the default, with null and empty
     * treated alike at both store steps.
     */
    private String getTagValueFullConfigWithDefault(TagStore commonStore, TagStore customStore, int tagId, String defValue) throws Exception {
        String value = customStore.getValue(tagId);
        if (value == null || value.length() <= 0)
            value = commonStore.getValue(tagId);
        if (value == null || value.length() <= 0)
            value = defValue;
        return value;
    }

    //Получить буфер записи конфигурации для конкретного AID для прошивки версии 1.1.0
    private String getCustomEmvRecord_1_1_0(TagStore customStore, TagStore commonStore) throws Exception {
        // Получить параметры конфигурации AID
        String aid = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_AID_9F06);
        // In the 1.1.0 layout, every AID-level field read here is mandatory. One missing tag
        // throws and aborts the whole prepareEmvConfig call, not just this entry.
        String selIndicator = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_APP_SELECT_INDICATOR_DF12);
        String DDOL = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_DDOL_9F49);
        String appVersion = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TERMINAL_APPLICATION_VERSION_9F09);
        // The threshold tag is read as hex, turned into its decimal digits and left-padded with
        // zeros to 11 characters. Each character is later written as its ASCII byte. Example: "0A"
        // → 10 → "00000000010" → hex "3030303030303030303130", which is 11 bytes.
        String threshold = FormatUtils.getLeftFormatZero(String.valueOf(Long.parseLong(getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_THRESHOLD_VALUE_DF07), 16)), 11);
        // Both percentages are kept as text here; the record writes the hex of their characters
        // and pads with "30" on the left up to 6 hex characters.
        String minRandPercent = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_MIN_RANDOM_PERCENT_DF08);
        String maxRandPercent = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_MAX_RANDOM_PERCENT_DF09);
        String tacDecline = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TAC_DENIAL_DF04);
        String tacOnline = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TAC_ONLINE_DF05);
        String tacDefault = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TAC_DEFAULT_DF03);

        // Получить параметры общей конфигурации
        
        String terminalType = String.format("%02X", Integer.valueOf(getTagValueThrowsIfNoExists(commonStore, EmvTagId.TAG_TERMINAL_TYPE_9F35), 10));
        // The common-level values are mandatory even when the AID overrides them, because these
        // reads throw before the override checks run.
        String terminalCaps = getTagValueThrowsIfNoExists(commonStore, EmvTagId.TAG_TERMINAL_CAPABILITIES_9F33);
        String terminalAddCaps = getTagValueThrowsIfNoExists(commonStore, EmvTagId.TAG_ADDITIONAL_TERMINAL_CAPABILITIES_9F40);

        // Разрешение переопределения настроек общей конфигурации настройками AID
        if (customStore.isExists(EmvTagId.TAG_TERMINAL_TYPE_9F35)) {
            terminalType = customStore.getValue(EmvTagId.TAG_TERMINAL_TYPE_9F35);
        }
        if(customStore.isExists(EmvTagId.TAG_TERMINAL_CAPABILITIES_9F33)){
            terminalCaps = customStore.getValue(EmvTagId.TAG_TERMINAL_CAPABILITIES_9F33);
        }
        if(customStore.isExists(EmvTagId.TAG_ADDITIONAL_TERMINAL_CAPABILITIES_9F40)) {
            terminalAddCaps = customStore.getValue(EmvTagId.TAG_ADDITIONAL_TERMINAL_CAPABILITIES_9F40);
        }
       
        // Формирование записи в соответствии с требованиями к формату записи в протоколе ВИПОС
        String resultValue =
            FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(aid.length() / 2)), 2) + aid +                             // TAG_AID, [M]

            FormatUtils.getLeftFormatZero(selIndicator, 2) +                                                                                // TAG_ASI, [M]
            FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(DDOL.length() / 2)), 2) + DDOL +                            // TAG_DDOL, [M]

            FormatUtils.getLeftFormatZero(terminalType, 2) +                                                                                // TAG_TERMINAL_TYPE, [M]

            FormatUtils.getLeftFormatZero(terminalCaps, 6) +
            FormatUtils.getLeftFormatZero(terminalAddCaps, 10) +

            FormatUtils.getLeftFormatZero(appVersion, 4) +                                                                                  // TAG_APP_VERSION, [M]

            ConvertUtils.byteArrayToHex(threshold.getBytes()) +                                                                             // TAG_THRESHOLD, [M]                                    // ...переводит из hex в десятичный формат и еще преобразует каждый символ в hex
            FormatUtils.getLeftPrefixed(ConvertUtils.byteArrayToHex(minRandPercent.getBytes()), 6, "30") +                                  // TAG_RANDOM_MIN_PERCENT, [M]           // то же самое, но с добавлением "30" как префикс
            FormatUtils.getLeftPrefixed(ConvertUtils.byteArrayToHex(maxRandPercent.getBytes()), 6, "30") +                                  // TAG_RANDOM_MAX_PERCENT, [M]

            FormatUtils.getLeftFormatZero(tacDecline, 10) +                                                                                 // TAG_TAC_DECLINE, [M]
            FormatUtils.getLeftFormatZero(tacOnline, 10) +                                                                                  // TAG_TAC_ONLINE, [M]
            FormatUtils.getLeftFormatZero(tacDefault, 10);                                                                                  // TAG_TAC_DEFAULT, [M]

        // The record is a fixed-order hex string with widths counted in hex characters (two per
        // byte). Variable fields carry a one-byte length prefix, e.g. AID A0000000031010 is 7
        // bytes and gets prefix "07". The terminal capabilities take 6 characters and the
        // additional capabilities 10.
        LogWriter.writeD("EmvConfig record: " + resultValue);
        return resultValue;
    }

    // Получить Tlv буфер общей записи для FW 1.5.3
    private String getCommonEmvRecord_1_5_3(TagStore commonStore) throws Exception {
    	// Serialises the listed tags from the common store, in this order, into one TLV hex
    	// string. prepareEmvConfig stores that string as ID_ELEMENT_EMV_CFG_COMMON, and its
    	// presence later makes SET_EMV_CONFIG queue PARAM_EMV_CONFIG_SET_COMMON.
    	String emvConfig = commonStore.getTagList(TagUtils.createObjectList("9F35", // TAG_TERMINAL_TYPE
    			"9F33", // TAG_TERMINAL_CAPABILITIES
    			"9F40", // TAG_TERMINAL_ADDITIONALCAPABILITIES
    			"9F1A", // TAG_TERMINAL_COUNTRY_CODE
    			"5F2A", // TAG_TERMINAL_CURRENCY_CODE
    			"5F36", // TAG_TERMINAL_CURRENCY_EXPONENT
    			"9F4E", // TAG_MERCHANT_NAME_LOCATION
    			"9F41", // TAG_TERMINAL_TRANS_SEQ_COUNTER
    			"9F1D", // TAG_TERMINAL_TERMINAL_RISK_MANAGE_DATA
    			"5F57", // TAG_ACCOUNT_TYPE
    			"9F15", // TAG_TERMINAL_MERCHANT_CATEGORY_CODE
    			"9F16", // TAG_TERMINAL_MERCHANT_IDENTIFIER
    			"9F1E", // TAG_IFD_SERIAL_NUMBER
    			"01"));
    	return emvConfig;
    }
    
    //Получить буфер записи конфигурации для конкретного AID
    private String getCustomEmvRecord_1_5_3(TagStore customStore, TagStore commonStore, boolean isShort) throws Exception {
        // Получить параметры конфигурации AID
        String aid = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_AID_9F06);
        // In this layout only the AID, the selection indicator, the application version and the
        // three TAC values are mandatory at AID level; the other fields fall back to the literal
        // defaults given below.
        String selIndicator = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_APP_SELECT_INDICATOR_DF12);
        // When the entry has no DDOL or TDOL, both default to "9F3704", whose byte length of 3
        // becomes the "03" prefix in the record.
        String DDOL = getTagValueWithDefault(customStore, 0x9F49, "9F3704");
        String TDOL = getTagValueWithDefault(customStore, 0x97, "9F3704");
        String appVersion = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TERMINAL_APPLICATION_VERSION_9F09);
        // The floor limit default also feeds the contactless floor limit fallback below.
        String floorLimit = getTagValueWithDefault(customStore, 0x9F1B, "00000001");
        // Unlike the 1.1.0 layout, the threshold is kept as the raw hex from the tag and only
        // padded to 8 characters, with no decimal or ASCII conversion.
        String threshold = getTagValueWithDefault(customStore, 0xDF07, "00000001");
        String minRandPercent = getTagValueWithDefault(customStore, 0xDF08, "01");
        String maxRandPercent = getTagValueWithDefault(customStore, 0xDF09, "01");
        String tacDecline = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TAC_DENIAL_DF04);
        String tacOnline = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TAC_ONLINE_DF05);
        String tacDefault = getTagValueThrowsIfNoExists(customStore, EmvTagId.TAG_TAC_DEFAULT_DF03);

        // The TTQ is required even for a short record, because it is read before isShort is looked
        // at. It may come from either store, and the call throws only when both lack it.
        String ttq9F66 = getTagValueFullConfigThrowsIfNoExists(commonStore, customStore, EmvTagId.TAG_TTQ_9F66);
        String cvmReqAmtLimit = getTagValueFullConfigWithDefault(commonStore, customStore, 0xDF13, "000000002000");
        String clessTrnAmtLimit = getTagValueFullConfigWithDefault(commonStore, customStore, 0xDF14, "000000999999");
        // Resulting lookup order for the contactless floor limit: AID DF15, common DF15, AID 9F1B,
        // then "00000001".
        String clessFloorLimit = getTagValueFullConfigWithDefault(commonStore, customStore, 0xDF15, floorLimit);
        
        
        // Формирование записи в соответствии с требованиями к формату записи в протоколе ВИПОС
        String resultValue =
            FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(aid.length() / 2)), 2) + aid +                               // TAG_AID, [M]
            FormatUtils.getLeftFormatZero(selIndicator, 2) +                                                                                // TAG_ASI, [M]
            FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(DDOL.length() / 2)), 2) + DDOL +                            // TAG_DDOL, [M]
            FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(TDOL.length() / 2)), 2) + TDOL +                            // TAG_TDOL, [M]
            FormatUtils.getLeftFormatZero(appVersion, 4) +                                                                                  // TAG_APP_VERSION, [M]
            FormatUtils.getLeftFormatZero(floorLimit, 8) +                                                                                  // TAG_FLOOR_LIMIT, [M]                    
            FormatUtils.getLeftFormatZero(threshold, 8) +                                                                                   // TAG_THRESHOLD, [M]                           
            FormatUtils.getLeftFormatZero(minRandPercent, 2) +                                                                              // TAG_RANDOM_MIN_PERCENT, [M]          
            FormatUtils.getLeftFormatZero(maxRandPercent, 2) +                                                                            // TAG_RANDOM_MAX_PERCENT, [M]
            FormatUtils.getLeftFormatZero(tacDecline, 10) +                                                                                 // TAG_TAC_DECLINE, [M]
            FormatUtils.getLeftFormatZero(tacOnline, 10) +                                                                                  // TAG_TAC_ONLINE, [M]
            FormatUtils.getLeftFormatZero(tacDefault, 10) +                                                                                 // TAG_TAC_DEFAULT, [M]
            ((!isShort)?(FormatUtils.getLeftFormatZero(ttq9F66, 8)):("")) +  // TAG_9F66, [M]
            FormatUtils.getLeftFormatZero(cvmReqAmtLimit, 12) +
            ((!isShort)?(FormatUtils.getLeftFormatZero(clessFloorLimit, 12)):("")) + 
            ((!isShort)?(FormatUtils.getLeftFormatZero(clessTrnAmtLimit, 12)):("")) + 
            ((!isShort)?(FormatUtils.getLeftFormatZero(clessTrnAmtLimit, 12)):(""));
        // With isShort true, the TTQ and the three trailing contactless fields are left out and
        // the CVM limit is kept. The only caller shown passes false. When every value fits its
        // width, the full form adds 112 hex characters (56 bytes) after the AID and DOL parts,
        // counting the selection indicator, and the short form adds 68 (34 bytes).
        LogWriter.writeD("EmvConfig record: " + resultValue);
        return resultValue;
    }
    

    /**
     * Encodes every key into ID_ELEMENT_EMV_CAPK_TABLE slots 0..n-1 and resets the shared
     * ID_ELEMENT_EMV_CFG_CUR_IND, the same index the AID load uses. A null array also ends in
     * MSG_ERROR_PROCESS_EMV_CAPK, because its length is read inside the try.
     */
    @Override
    public void prepareEmvPublicKeys(String[] emvPublicKeys) throws MPosControllerException {
        try {
            TagStore capkStore = new TagStore();

            // Очистка текущей EMV таблицы публичных ключей
            clearEmvPublicKeys();

            // Формирование и загрузка уникальных записей по каждому ключу
            for (int i=0; i<emvPublicKeys.length; i++) {
                // Cleared for each key so that one key's optional hash tag cannot be seen while
                // the next key is encoded.
                capkStore.clear();
                capkStore.parseTagList(emvPublicKeys[i]);
                // Keys are stored from ID_ELEMENT_EMV_CAPK_TABLE on, and ID_ELEMENT_EMV_CAPK_SIZE gets
                // the count. A null or invalid entry aborts the whole table through the catch below.
                m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CAPK_TABLE + i, getCustomPublicKeyRecord(capkStore));
            }

            // Сбросить текущий индекс и установить количество ключей
            m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND, String.valueOf(0));
            // The size equals the array length because, unlike the AID list, no key entry is
            // skipped; any bad one throws instead.
            m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CAPK_SIZE, String.valueOf(emvPublicKeys.length));
        } catch(Exception cause) {
            // Ошибка подготовки EMV публичных ключей
            LogWriter.writeException(cause);
            throw new MPosControllerException(StringResource.MSG_ERROR_PROCESS_EMV_CAPK);
        }
    }

    //Получить буфер записи для конкретного публичного ключа
    private String getCustomPublicKeyRecord(TagStore capkStore) throws Exception {
        // RID, index, exponent and modulus are mandatory; the hash tag is optional and is read
        // without a check.
        String rid = getTagValueThrowsIfNoExists(capkStore, EmvTagId.TAG_CAPK_RID_DF21);
        String index = getTagValueThrowsIfNoExists(capkStore, EmvTagId.TAG_CAPK_INDEX_DF22);
        String exponent = getTagValueThrowsIfNoExists(capkStore, EmvTagId.TAG_CAPK_EXPONENT_DF23);
        String modulus = getTagValueThrowsIfNoExists(capkStore, EmvTagId.TAG_CAPK_MODULUS_DF31);
        String value = capkStore.getValue(EmvTagId.TAG_CAPK_HASH_DF32);

        // Формирование записи в соответствии с требованиями к формату записи в протоколе ВИПОС
        // TODO Расчет длины следует выполнить более правильно, но с учетом того, что поддерживаются только ключи типа 1 (RSA)
        int publicKeyLength = modulus.length() / 2 + exponent.length() / 2 + 4;
        // The presence of the hash tag decides three things together: the 20 extra length bytes,
        // the "01"/"00" flag, and whether the hash value is appended at the end.
        if (capkStore.isExists(EmvTagId.TAG_CAPK_HASH_DF32))
            publicKeyLength += 20;
        // Layout: RID padded to 10 hex characters, a one-byte index, a two-byte total length, the
        // hash flag, the key type fixed to 01, then the modulus and exponent, each with a one-byte
        // length prefix, then the optional hash.
        String capkRecord =
            
                FormatUtils.getLeftFormatZero(rid, 10) +                                                            // TAG_PK_RID, [M]
                FormatUtils.getLeftFormatZero(index, 2) +                                                           // TAG_PK_INDEX, [M]
                FormatUtils.getLeftFormatZero(String.format("%04X", Integer.valueOf(publicKeyLength)), 4) + // TAG_PK_LEN_TOTAL, [M]
                (capkStore.isExists(EmvTagId.TAG_CAPK_HASH_DF32) ? "01" : "00") +                                                                     // TAG_PK_EXP_IN_CHECKSUM, [M]
                FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(1)), 2) +                   // TAG_PK_TYPE, [M]
                FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(modulus.length() / 2)), 2) + modulus +  // TAG_PK_MODULUS, [M]
                FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(exponent.length() / 2)), 2) + exponent + // TAG_PK_EXPONENT, [M]
                (!capkStore.isExists(EmvTagId.TAG_CAPK_HASH_DF32) ? "" : value);                                                                      // TAG_PK_CHECKSUM

        return capkRecord;
    }

    /**
     * Only builds CommandItem entries; nothing is sent here. Items run in queue order, and the
     * shared GET_RANDOM + EXTERNAL_AUTH pair is queued in that order so the random reply is
     * already parsed into the session before the external-auth buffer is built from it. An unknown
     * idCommand adds nothing and is rejected by the final size check, which looks at the whole
     * queue.
     */
    @Override
    protected void createCommandQueue(String idCommand, int idAttribute) throws MPosControllerException {

        // Создать и поместить в очередь команды для начала операции

        if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_GET_INFO)) {

            // Если указано, то добавить соединение с устройством
            if (idAttribute == IdCommand.ID_ATTR_GETINFO_MAKE_AUTH) {
                // Authentication happens only when the caller asks for it with
                // ID_ATTR_GETINFO_MAKE_AUTH; otherwise the read-only queries are sent without it.
                m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
                m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));
            }

            // Добавляется минимальный набор команд для получения информации об устройстве
            m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_TERMINAL_ID));
            // Each of these replies is parsed by processViPOSMessage into its own session element.
            // The firmware version reply also sets ID_ELEMENT_FW_VER_SET and runs the min/max
            // check, which can abort the rest of the queue.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_COUNTRY_CODE));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_CURRENCY_CODE));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_FW_VER));   // Версия прошивки
            m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_BT_NAME));

        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_GET_EMV_CONFIG)) {

            // Получить конфигурацию по каждому AID из списка в сессии
            if (idAttribute == IdCommand.ID_ATTR_EMVCONG_GETAID) {
            	
            	// When the session holds an AID list, the table is first rebuilt from it;
            	// otherwise a table left by an earlier prepareEmvConfig or read is reused as is.
            	// One GET_AID item is queued per slot, and each reply is stored in the slot given
            	// by the running index.
            	int emvAidsCount = 0;
            	if(m_sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_AIDS_CONF)){
            		// A stored AID list (ID_ELEMENT_EMV_AIDS_CONF, one record per line) rebuilds the
            		// AID size and table before the count is read. With no AIDs the command fails instead of queuing
            		// nothing.
            		this.getAidsFromEmvConfig(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_AIDS_CONF).split("\n"));
            	}
            	if(m_sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_AID_SIZE)){
            		emvAidsCount = Integer.valueOf(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_AID_SIZE));
            	}
                // A missing size and a size of 0 both throw here, so an empty read request fails
                // at once rather than passing the final size check with other queued items.
                if(emvAidsCount<=0)
                	throw new MPosControllerException(StringResource.MSG_ERROR_PROCESS_EMV_CONFIG);
                for (int i=0; i<emvAidsCount; i++) {
                    m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_GET_AID));
                }
            } else {
                // Считать общую EMV конфигурацию
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_GET_COMMON));
            }

        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_WRITE_INFO)) {
            // Записываем данные, которые есть в сессии
            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_NEW_TERMINAL_ID))
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_SET_TERMINAL_ID));

            // If none of the NEW_* values is in the session, nothing is queued, and on an empty
            // queue the final check throws MSG_ERROR_COMMAND_STORAGE.
            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_NEW_COUNTRY_CODE))
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_SET_COUNTRY_CODE));

            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_NEW_CURRENCY_CODE))
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_SET_CURRENCY_CODE));

            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_NEW_BT_NAME))
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_SET_BT_NAME));

        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_ENTER_PIN)){
        	// A single command with no authentication; its reply is stored as ID_ELEMENT_PINDATA.
        	m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_PIN, HelperViPos.PARAM_NONE));
            
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_SET_EMV_CONFIG)) {

            // Получить количество элементов в списках
            int emvAidsCount = 0;
            // Both counts come from what prepareEmvConfig, getAidsFromEmvConfig or
            // prepareEmvPublicKeys left in the session; a missing size counts as 0.
            int emvCapkCount = 0;
            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_AID_SIZE))
                emvAidsCount = Integer.valueOf(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_AID_SIZE));
            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_CAPK_SIZE))
                emvCapkCount = Integer.valueOf(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_CAPK_SIZE));

            // Установить подключение, если есть что загружать
            if ((emvAidsCount > 0 || emvCapkCount > 0 || m_sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_CFG_COMMON))&& idAttribute == IdCommand.ID_ATTR_EMVLOAD_MAKE_AUTH) {
                m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
                m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));
            }

            // Проверка версии прошивки при заданных ограничениях
            if ((m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_MIN))||(m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_MAX))) {
                // The version query comes before any write or delete, so a failed min/max check
                // throws before the device's current AIDs or keys are removed.
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_FW_VER));
            }

            // Обновление общих настроек процессинга
            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_EMV_CFG_COMMON))
            	m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_SET_COMMON));

            // Создать очередь
            int i;
            // The device's AIDs are deleted only when there are replacements, and the delete comes
            // before the adds; processViPOSMessage pauses 300 ms after the delete reply.
            if (emvAidsCount > 0) {
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_DEL_ALL_AID));         // Удаление всех EMV приложений
                for (i=0; i<emvAidsCount; i++) {
                    m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_ADD_AID));     // Обновление EMV конфигурации приложений
                }
            }

            // Keys follow the same delete-then-add pattern as AIDs and come after them in the
            // queue.
            if (emvCapkCount > 0) {
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_DEL_ALL_CAPK));       // Удаление всех EMV ключей
                for (i=0; i<emvCapkCount; i++) {
                    m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_EMV_CONFIG_ADD_CAPK));    // Обновление EMV открытых ключей
                }
            }

        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_PROCESS_CARD)) {

            // Для проведения операции вначале необходимо установить подключение
            m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
            // Card processing always starts with the auth pair, whatever the attribute.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));

            // Проверка версии прошивки при заданных ограничениях
            if ((m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_MIN))
            		||(m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_MAX))) {
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_FW_VER));
            }

            // A pending new currency code is written to the device before the transaction starts.
            if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_NEW_CURRENCY_CODE))
                m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_SET_CURRENCY_CODE));

            // Команда запуска операции по картридеру
            if (idAttribute == IdCommand.ID_ATTR_READ_ANY) {
                // The attribute selects the start parameter. An attribute that matches none of
                // these queues no start command but still gets the card-read item below.
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_TRANS_ANY));
            } else if (idAttribute == IdCommand.ID_ATTR_READ_ONLY_MAG) {
                // Магнитная полоса
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_TRANS_MAG));
            } else if (idAttribute == IdCommand.ID_ATTR_READ_ONLY_CONTACT) { 		
                // Чип
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_TRANS_CONTACT));
            } else if (idAttribute == IdCommand.ID_ATTR_READ_ONLY_CLESS) {
                // Бесконтактный режим
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_TRANS_CLESS));
            } else if (idAttribute == IdCommand.ID_ATTR_READ_ONLY_CHIP) {
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_TRANS_CHIP));
            } else if (idAttribute == IdCommand.ID_ATTR_READ_ANY_NO_CLESS) {
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_TRANS_NO_CLESS));
            }

            // Magnetic-only operations read the result from the start reply alone; every other
            // attribute adds a card read after the start item.
            if (idAttribute != IdCommand.ID_ATTR_READ_ONLY_MAG)
                m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_SEC_ONLINE_READ_CHIP));   // Обращение к карте (поместите карту в считыватель)
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_COMPLETE_EMV)) {
            // Completion is a single command; its reply is parsed by parseEmvCompleteCard into the
            // session.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_ONLINE_OPERATION, HelperViPos.PARAM_EMV_ONLINE_COMPLETE));     // Завершение выполнения операции по EMV протоколу
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_UPDATE_KEYS)) {
            // Обновление ключей устройства
            // Мастер-ключ
            if (idAttribute == IdCommand.ID_ATTR_INJECT_ALL || idAttribute == IdCommand.ID_ATTR_INJECT_ONLY_MK) {
                // SET_MASTER_KEY is queued only when a master key is in the session.
                // UPDATE_MASTER_KEY is queued in either case, and its reply decrypts
                // ID_ELEMENT_UMASTER_KEY with the current master key.
                if (m_sessionParams.containsKey(IdElement.ID_ELEMENT_MASTER_KEY))
                    m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_KEY, HelperViPos.PARAM_SET_MASTER_KEY));
                m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_KEY, HelperViPos.PARAM_UPDATE_MASTER_KEY));
            }

            // Each transaction key is queued independently, so ID_ATTR_INJECT_ALL runs the master
            // key steps and then the track, PIN and EMV keys in that order.
            if (idAttribute == IdCommand.ID_ATTR_INJECT_ALL || idAttribute == IdCommand.ID_ATTR_INJECT_ONLY_TRACK)
                m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_KEY, HelperViPos.PARAM_UPDATE_TRACK_KEY));

            if (idAttribute == IdCommand.ID_ATTR_INJECT_ALL || idAttribute == IdCommand.ID_ATTR_INJECT_ONLY_PIN)
                m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_KEY, HelperViPos.PARAM_UPDATE_PIN_KEY));

            if (idAttribute == IdCommand.ID_ATTR_INJECT_ALL || idAttribute == IdCommand.ID_ATTR_INJECT_ONLY_EMV)
                m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_KEY, HelperViPos.PARAM_UPDATE_EMV_KEY));

        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_EXTERN_AUTH)) {

            // External auth alone is just the random-plus-auth pair.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_IMPORT_PUBLIC)) {

            // Queues the same auth pair as external auth and no other item.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));

        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_DISPLAY_TEXT)) {
            // The text to show is taken from the session when the buffer is built.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_DISPLAY_TEXT, HelperViPos.PARAM_NONE));
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_CUSTOM_COMMAND)) {
            // Непосредственная отсылка ранее подготовленного буфера командой 0xFFFF
            m_commandQueue.add(new CommandItem(HelperViPos.ID_CUSTOM_COMMAND, HelperViPos.PARAM_NONE));
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_FORMAT_DEVICE)) {
            // Formatting uses an 8-byte random request followed directly by the delete command,
            // with no external-auth step.
            m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_8));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_DELETE_FILE_SYSTEM, HelperViPos.PARAM_NONE));
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_UPDATE_FIRMWARE)) {
            // The offset is reset before queueing, so a second update starts again from the first
            // byte. The last item carries parameter 0, which marks a data block that
            // processViPOSMessage may follow with the next one.
            m_firmwareOffset = 0;

            // Соединение, чтение версии прошивки, инициализация загрузки и первый блок данных
            m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_PROCESS_CONFIG, HelperViPos.PARAM_CONFIG_GET_FW_VER));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_FIRMWARE, HelperViPos.PARAM_INIT_FIRMWARE_UPDATE));
            m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_FIRMWARE, 0));
        } else if (idCommand.equalsIgnoreCase(IdCommand.ID_COMMAND_CUSTOM_BATCH)) {
            // ID_ELEMENT_COMMANDS_BATCH holds newline-separated hex commands. Any commands added earlier, for
            // example by setFirmwareUpdateScript, stay in the list and run as well.
            if (isElementExists(IdElement.ID_ELEMENT_COMMANDS_BATCH)) {
                // Commands from the session are appended after any already in m_batchCommands.
                createCommandList(getElement(IdElement.ID_ELEMENT_COMMANDS_BATCH));
            }
            // The check is on the pending batch buffers, not on the queue, so an empty batch
            // throws MSG_ERROR_COMMAND_STORAGE even when other items are queued.
            if( m_batchCommands.size() > 0 ) {
                // Если указано, то добавить соединение с устройством
                if (idAttribute == IdCommand.ID_ATTR_CUST_BATCH_AUTH) {
                    m_commandQueue.add(new CommandItem(HelperViPos.ID_GET_RANDOM, HelperViPos.PARAM_RANDOM_SIZE_16));
                    m_commandQueue.add(new CommandItem(HelperViPos.ID_EXTERNAL_AUTH_DEVICE, HelperViPos.PARAM_NONE));
                }
                // Выполнение серии команд
                m_commandQueue.add(new CommandItem(HelperViPos.ID_CUSTOM_BATCH, HelperViPos.PARAM_NONE));
            } else {
                throw new MPosControllerException(StringResource.MSG_ERROR_COMMAND_STORAGE);
            }
        }

        // Проверка наличия команды
        if (m_commandQueue.size() <= 0) {
            // Also reached for an unrecognised idCommand; a non-empty queue left from earlier
            // passes this check.
            throw new MPosControllerException(StringResource.MSG_ERROR_COMMAND_STORAGE);
        }
    }

    /**
     * Maps the item's command code to a HelperViPos builder. A code not handled here, or a builder
     * that returns null, ends in MSG_ERROR_UNK_COMMAND. After building, the message gets a timeout
     * from the instruction and argument codes and a no-response flag.
     */
    @Override
    protected CommMessage createCommandMessage(CommandItem cmdItem) throws MPosControllerException {

        byte[] commandData = null;
        LogWriter.writeD("createCommandMessage. cmdItem.code: %04X, cmdItem.param: %04X", cmdItem.getCommandCode(), cmdItem.getCommandParam());

        // Разбор и проверка команды
        if (cmdItem.getCommandCode() == HelperViPos.ID_READ_DEVICE_INFO) {               // Чтение информации
            // Read-info, write-info and BT-name buffers come straight from the item parameter and
            // the session; their replies are handled by the matching branches of
            // processViPOSMessage.
            commandData = HelperViPos.createReadInfoCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_WRITE_DEVICE_INFO) {       // Загрузка информации
            commandData = HelperViPos.createWriteInfoCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_WRITE_DEVICE_BT_NAME) {   // Загрузка Bluetooth имени
            commandData = HelperViPos.createWriteDeviceBtName(m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_AUTH_DEVICE) {        // Авторизация
            commandData = HelperViPos.createAuthCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_EXTERNAL_AUTH_DEVICE) {        // Внешняя авторизация
        	// Если случайное число не получено, используется значение по умолчанию
        	if(!isElementExists(IdElement.ID_ELEMENT_MASTER_KEY)){
        		// When no master key is stored, a 16-byte default is used so that the
        		// external auth command can still be built.
        		setElement(IdElement.ID_ELEMENT_MASTER_KEY, ConvertUtils.byteArrayToHex(MemUtils.newByteBuffer(16, (byte)0xFF)));
        	}
            // The session now holds a master key in every case, so the builder always receives
            // one.
            commandData = HelperViPos.createExternalAuthCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_RANDOM) {         // Запрос случайного числа
            commandData = HelperViPos.createGetRandomCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_KEY) {          // Работа с ключами устройства
            commandData = HelperViPos.createUpdateKey(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GENERATE_KEY_PAIR) {        // Генерация ключей устройства
            commandData = HelperViPos.createGenerateKeyPairCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_EXPORT_PUBLIC_KEY) {       // Чтение публичного ключа
            commandData = HelperViPos.createExportPublicKeyCommand();
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_PIN) {    // Получение PIN-кода
        	commandData = HelperViPos.createGetPinCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_READ_TRACKS) {
            commandData = HelperViPos.createReadTracksCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG) {          // Работа с EMV данными
            // Only these five parameters are read requests. Every other PROCESS_CONFIG parameter,
            // including the EMV AID and key add/delete and the common set, is built as an update
            // from the session.
            if (cmdItem.getCommandParam() == HelperViPos.PARAM_CONFIG_GET_TERMINAL_ID  ||
                    cmdItem.getCommandParam() == HelperViPos.PARAM_CONFIG_GET_CURRENCY_CODE     ||
                    cmdItem.getCommandParam() == HelperViPos.PARAM_CONFIG_GET_COUNTRY_CODE   ||
                    cmdItem.getCommandParam() == HelperViPos.PARAM_CONFIG_GET_FW_VER    ||
                    cmdItem.getCommandParam() == HelperViPos.PARAM_CONFIG_GET_BT_NAME) {
                commandData = HelperViPos.createGetConfigCommand(cmdItem.getCommandParam());
            } else {
                commandData = HelperViPos.createUpdateConfigCommand(cmdItem.getCommandParam(), m_sessionParams);
            }
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION) {
            // All online-operation parameters, including the start, card read and completion,
            // share one builder and differ only by parameter.
            commandData = HelperViPos.createOnlineCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_BALANCE_EMV) {
            commandData = HelperViPos.createEmvBalanceCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_EMV_TAG_LIST) {
            commandData = HelperViPos.createEmvGetTagsListCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_CORRECT_EMV) {
            commandData = HelperViPos.createEmvCorrectCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_IMPORT_PUBLIC_KEY) {     // Импорт ключа
            commandData = HelperViPos.createImportPublicKeyCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_DISPLAY_TEXT) {     // Отображение информации на экране
            commandData = HelperViPos.createDisplayTextCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_CUSTOM_COMMAND) {    // Отсылка собственной команды
            // Непосредственное выполнение команды
            commandData = ConvertUtils.hexToByteArray(m_sessionParams.get(IdElement.ID_ELEMENT_CUSTOM_REQUEST));
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_DELETE_FILE_SYSTEM) {       // Полная очистка данных устройства
            commandData = HelperViPos.createDeleteFileSystemCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_FIRMWARE) { // Отсылка бинарных данных прошивки устройству
        	// Данные прошивки передаются частями по 1000 байт
        	if(this.getElement(IdElement.ID_ELEMENT_FW_VER_SET).equalsIgnoreCase(VI218_VERSION_1_1_0)){
        		// The 1.1.0 path has no separate init message: the INIT item queued by
        		// createCommandQueue already sends the block at offset 0 and advances the offset,
        		// so the next queued item sends the second block.
        		commandData = HelperViPos.createUpdateFirmwareCommand_1_1_0(m_firmwareContent, m_firmwareOffset);
        		// The offset is advanced after the buffer is built, so progress and the next-block
        		// decision in processViPOSMessage count this block as sent.
        		m_firmwareOffset += HelperViPos.FIRMWARE_BLOCK_SIZE;
        	} else {
        		if(cmdItem.getCommandParam()==HelperViPos.PARAM_INIT_FIRMWARE_UPDATE){ // Первая команда (Метаданные пакета)
        			// The init message carries only the total firmware length and leaves the
        			// offset at 0, so the first data block starts at byte 0.
        			commandData = HelperViPos.createInitUpdateFirmware_1_5_3(m_firmwareContent.length);        			
        		} else { // на загрузке данных
        			commandData = HelperViPos.createUpdateFirmwareCommand_1_5_3(m_firmwareContent, m_firmwareOffset);
            		m_firmwareOffset += HelperViPos.FIRMWARE_BLOCK_SIZE;
        		}
        	}        	
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_CUSTOM_BATCH) {
            // Batch buffers are taken first-in first-out, one per CUSTOM_BATCH item. The first two
            // 2-byte fields are read as the code and parameter so that timers, the no-response
            // rules and the delete pause treat the reply like a regular command. If reading them
            // fails, the item keeps its previous instruction and the buffer is still sent.
            commandData = m_batchCommands.remove(0);
            // Нужно получить код команды и аттрибуты для корректной обработки ответа МПОС
            try {
                int iCode = LenUtils.getBinLengthFromBuffer(commandData, 0, 2);
                int iAtrr = LenUtils.getBinLengthFromBuffer(commandData, 2, 2);
                cmdItem.updateInstruction(iCode, iAtrr);
            } catch(Exception cause) {
                LogWriter.writeE("CUSTOM_BATCH exception getting code and param");
                LogWriter.writeException(cause);
            }
            LogWriter.writeD("Custom batch command. Code: %04X, Param: %04X", cmdItem.getInstructionCode(), cmdItem.getArgumentCode());
        }

        // Убедиться, что буфер данных команды не нулевой
        if (commandData == null) {
            // Also catches a custom request whose hex conversion gives null and a batch item taken
            // when the list is empty.
            throw new MPosControllerException(StringResource.MSG_ERROR_UNK_COMMAND);
        }
        LogWriter.writeHexDump("createCommandMessage. command data: ", commandData);

        // Новое сообщение с командой и временем ожидания ответа от устройства
        CommMessage commMessage = new CommMessage();
        // No message built here is iterative, so any message marked no-response is finished in
        // processCommandMessage without its body being parsed.
        boolean isNoResp = false;
        boolean isIterative = false;

        // Команды, на которые устройство не присылает ответ
        if ((cmdItem.getInstructionCode() == HelperViPos.ID_PROCESS_CONFIG &&
                cmdItem.getArgumentCode() == HelperViPos.PARAM_CONFIG_SET_BT_NAME) ||
                (cmdItem.getInstructionCode() == HelperViPos.ID_WRITE_DEVICE_BT_NAME)) isNoResp = true;

        // Последний блок прошивки отправляется без ожидания ответа
        if (cmdItem.getInstructionCode() == HelperViPos.ID_UPDATE_FIRMWARE && cmdItem.getArgumentCode() == HelperViPos.PARAM_FINISH_FIRMWARE_UPDATE) isNoResp = true;

        // The timer uses the instruction codes, which for batch items are the ones read from the
        // buffer, while parsing in processViPOSMessage still dispatches on the original command
        // code. The final firmware block, marked PARAM_FINISH_FIRMWARE_UPDATE, expects no reply,
        // so no progress message is sent for it.
        commMessage.setMessageIn(HelperViPos.getCommandTimer(cmdItem.getInstructionCode(), cmdItem.getArgumentCode()), isNoResp, isIterative, commandData);

        return commMessage;
    }

    /**
     * The previous result code is removed first, so after a transport failure the session holds no
     * stale status. The specific failure codes are checked before the generic non-success test so
     * that each gets its own message text.
     */
    @Override
    protected boolean processCommandMessage(CommMessage commMessage) throws MPosControllerException {

        // Сбросить код результата предыдущей команды
        m_sessionParams.remove(IdElement.ID_ELEMENT_RESULT_CODE);

        // Проверить результат обмена с устройством
        if (commMessage.getCode() == CommCodes.CODE_EXCHANGE_FAILED) {
            throw new MPosControllerException(StringResource.MSG_ERROR_COMM_DEVICE);
        }
        if (commMessage.getCode() == CommCodes.CODE_FAILED_TIMEOUT) {
            throw new MPosControllerException(StringResource.MSG_ERROR_TIMEOUT_DEVICE);
        }
        if (commMessage.getCode() == CommCodes.CODE_THREAD_FAILED) {
            throw new MPosControllerException(StringResource.MSG_ERROR_MULFUNC_DEVICE);
        }
        if (commMessage.getCode() == CommCodes.CODE_DEVICE_FAIL_CONNECT) {
            throw new MPosControllerException(StringResource.MSG_ERROR_DEVICE_FAIL_CONNECT);
        }
        if (commMessage.getCode() != CommCodes.CODE_SUCCESS) {
            throw new MPosControllerException(StringResource.MSG_ERROR_PROCESS_DEVICE);
        }

        // Для OK по отсылке и без ответа - это нормально, на этом выполнение команды успешно завершено
        if (commMessage.getNoResp() && !commMessage.getIterative()) return true;
        // Only messages that expect a reply reach the status-word and body parsing.
        return processViPOSMessage(commMessage);
    }

    /**
     * Normalises the device's version text. Any text containing the 1.1.0 signature becomes
     * VI218_VERSION_1_1_0. Text containing the 1.5.x signature becomes that signature plus the one
     * character after it, e.g. "Vi218_1.5.6" → "Vi218_1.5." + "6". Other text is returned
     * unchanged. The kept character comes from the upper-cased copy.
     */
    protected String processFirmwareVersion(String version) {
    	// определение версии по идентификатору
    	String v = version.toUpperCase();
        if(v.indexOf(VERSION_SIGNATURE_1_1_0.toUpperCase())>=0)
        	version = VI218_VERSION_1_1_0;
        else {
        	int pos = v.indexOf(VERSION_SIGNATURE_1_5_x.toUpperCase());
        	if(pos>=0){
        		pos += VERSION_SIGNATURE_1_5_x.length();
        		version = VERSION_SIGNATURE_1_5_x + v.substring(pos, pos+1);
        	}
        		
        }
        return version;
    }
    
    /**
     * Reads the status word, handles fallback and retry codes, then parses the body according to
     * the head item's command code and parameter. It may append follow-up items for firmware and
     * batch. It returns false only when processResultCode asks for a retry; any other error is
     * thrown.
     */
    protected boolean processViPOSMessage(CommMessage commMessage) throws MPosControllerException {

        // Полученные данные
        byte[] commandBody = commMessage.getData();
        int responseCode;

        // Нет данных: считать код успешным
        if (commandBody == null) {
            // A reply with no body is treated as success, so its command is handled as 0x9000.
            responseCode = 0x9000;
        } else {
            responseCode = getResponseCode(commandBody);
        }
        // Stored as a decimal string, e.g. 0x9000 becomes "36864".
        m_sessionParams.put(IdElement.ID_ELEMENT_RESULT_CODE, String.valueOf(responseCode));

        // Получить текущую команду из очереди
        CommandItem cmdItem = m_commandQueue.peek();

        // Требуется fallback: отметить в сессии и удалить текущую команду из очереди
        if (isFallbackCode(responseCode) && cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION) {
            // Fallback is recognised only for online operations. The flag is set, the item is
            // removed here and true is returned without calling processResultCode, so the retry
            // counter is left as it was.
            m_sessionParams.put(IdElement.ID_ELEMENT_IS_FALLBACK, "1");
            m_commandQueue.poll();
            return true;
        }

        // Остальные коды ошибок анализируются
        if (!processResultCode(responseCode)) {
            // A retry code skips all parsing below and returns false to the caller.
            return false;
        }

        if (cmdItem.getCommandCode() == HelperViPos.ID_READ_DEVICE_INFO) {
            // Other READ_DEVICE_INFO parameters pass without parsing.
            if (cmdItem.getCommandParam() == HelperViPos.PARAM_READ_INFO_STATE) {            // Проверки состояния устройства
                HelperViPos.parseReadDeviceInfoState(commandBody, m_sessionParams);
            } else if (cmdItem.getCommandParam() == HelperViPos.PARAM_READ_INFO_DATA) {      // Чтение информации об устройстве
                HelperViPos.parseReadDeviceInfoData(commandBody, m_sessionParams);
            }
        } else if (
        		( cmdItem.getCommandCode() == HelperViPos.ID_WRITE_DEVICE_INFO ) ||
                ( cmdItem.getCommandCode() == HelperViPos.ID_WRITE_DEVICE_BT_NAME )
                ) {     // Загрузка информации - ответ не разбирается
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_AUTH_DEVICE) {       // Авторизация
        	// The auth reply is stored under ID_ELEMENT_AUTH_BYTES; the random reply is stored
        	// under ID_ELEMENT_RANDOM_BYTES, where a following command built from the session can
        	// use it.
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_AUTH_BYTES, 16);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_EXTERNAL_AUTH_DEVICE) {       // Внешняя авторизация - ответ не разбирается
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_RANDOM) {        // Чтение случайного числа
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_RANDOM_BYTES, 8);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_KEY) {         // Работа с ключами устройства
            if (cmdItem.getCommandParam() == HelperViPos.PARAM_UPDATE_MASTER_KEY) {                     // Обновлен мастер-ключ
                // Расшифровать новый мастер-ключ текущим и сохранить
                byte[] curKey = ConvertUtils.hexToByteArray(m_sessionParams.get(IdElement.ID_ELEMENT_MASTER_KEY));
                // Both keys must decode to 16 bytes (32 hex characters). The new master key is the
                // 3DES-ECB decryption of the encrypted key under the current one; it replaces the
                // current key for later commands, and the encrypted value is removed once
                // consumed.
                byte[] encKey = ConvertUtils.hexToByteArray(m_sessionParams.get(IdElement.ID_ELEMENT_UMASTER_KEY));
                if (curKey == null || curKey.length != 16) {
                    LogWriter.writeE("Bad master key, length: %s", (curKey == null) ? "null" : String.valueOf(curKey.length));
                    throw new MPosControllerException(StringResource.MSG_ERROR_BAD_KEYS);
                }
                if (encKey == null || encKey.length != 16) {
                    LogWriter.writeE("Bad update master key, length: %s", (encKey == null) ? "null" : String.valueOf(encKey.length));
                    throw new MPosControllerException(StringResource.MSG_ERROR_BAD_KEYS);
                }
                try {
                    byte[] newKey = CryptUtils.Decrypt3DesECB(encKey, curKey);                                          // Расшифровка нового мастер-ключа
                    // Положить в сессию полученный новый мастер-ключ и удалить зашифрованное значение
                    m_sessionParams.put(IdElement.ID_ELEMENT_MASTER_KEY, ConvertUtils.byteArrayToHex(newKey));
                    m_sessionParams.remove(IdElement.ID_ELEMENT_UMASTER_KEY);
                } catch(Exception cause) {
                    LogWriter.writeException(cause);
                    throw new MPosControllerException(StringResource.MSG_ERROR_CRYPTO_FAIL);
                }
            }
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GENERATE_KEY_PAIR) {       // Генерация ключей устройства
        	// Key generation and export both store the reply under ID_ELEMENT_PUBLIC_KEY_MODULUS.
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_PUBLIC_KEY_MODULUS, 128);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_EXPORT_PUBLIC_KEY) {      // Чтение публичного ключа
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_PUBLIC_KEY_MODULUS, 128);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_PIN) {    // Получение PIN кода
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_PINDATA, 8);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_READ_TRACKS) {     // Считывание магнитной карты
            HelperViPos.parseReadTracks(commandBody, cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG) {         // Работа с EMV данными
            int commandParam = cmdItem.getCommandParam();
            if (commandParam == HelperViPos.PARAM_CONFIG_GET_TERMINAL_ID) {
                // The first 8 bytes become the terminal id. A first byte of -1, the signed value
                // of 0xFF, is stored as an empty string.
                byte[] element = new byte[8];
                System.arraycopy(commandBody, 0, element, 0, 8);
                m_sessionParams.put(IdElement.ID_ELEMENT_TERMINAL_ID, element[0] != -1 ? new String(element) : "");
            } else if (commandParam == HelperViPos.PARAM_CONFIG_GET_CURRENCY_CODE) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_CURRENCY_CODE, 2);
            } else if (commandParam == HelperViPos.PARAM_CONFIG_GET_COUNTRY_CODE) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_COUNTRY_CODE, 2);
            } else if (commandParam == HelperViPos.PARAM_CONFIG_GET_FW_VER) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_FW_VER_DEV, 0, false);
                
                // Проверка версии прошивки устройства
                String fwVerDev = m_sessionParams.get(IdElement.ID_ELEMENT_FW_VER_DEV);	// Версия прошивки устройства
                // The raw text stays in ID_ELEMENT_FW_VER_DEV; the normalised form in
                // ID_ELEMENT_FW_VER_SET is what compareFirmwareVersion, isFallbackCode and the
                // firmware upload branch read.
                String fwVerSet = processFirmwareVersion(fwVerDev);
                m_sessionParams.put(IdElement.ID_ELEMENT_FW_VER_SET, fwVerSet);
                
            	// The FW_VER_MIN and FW_VER_MAX limits are compared as text against the processed
            	// version, so they must use the same "Vi218_1.x.y" form. FW_VER_FAIL gets -1 for too
            	// old and 1 for too new before the throw.
            	if(m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_MIN) &&
            			fwVerSet.compareToIgnoreCase(m_sessionParams.get(IdElement.ID_ELEMENT_FW_VER_MIN))<0){
            		LogWriter.writeE("Version min. check failed. MinVer: "+m_sessionParams.get(IdElement.ID_ELEMENT_FW_VER_MIN)+
            				"; SetVer: "+fwVerSet+"; DevVer: "+fwVerDev);
            		m_sessionParams.put(IdElement.ID_ELEMENT_FW_VER_FAIL, "-1");
            		throw new MPosControllerException(StringResource.MSG_ERROR_FW_VER_CHECK_FAIL);
            	}
            	if(m_sessionParams.containsKey(IdElement.ID_ELEMENT_FW_VER_MAX) &&
            			fwVerSet.compareToIgnoreCase(m_sessionParams.get(IdElement.ID_ELEMENT_FW_VER_MAX))>0){
            		LogWriter.writeE("Version max. check failed. MaxVer: "+m_sessionParams.get(IdElement.ID_ELEMENT_FW_VER_MAX)+
            				"; SetVer: "+fwVerSet+"; DevVer: "+fwVerDev);
            		m_sessionParams.put(IdElement.ID_ELEMENT_FW_VER_FAIL, "1");
            		throw new MPosControllerException(StringResource.MSG_ERROR_FW_VER_CHECK_FAIL);
            	}
        	} else if (commandParam == HelperViPos.PARAM_CONFIG_GET_BT_NAME) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_BT_NAME, 3, false);
            } else if (commandParam == HelperViPos.PARAM_EMV_CONFIG_GET_COMMON) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_EMV_CFG_COMMON, 0, true);
            } else if (commandParam == HelperViPos.PARAM_EMV_CONFIG_GET_AID) {
        		// ID_ELEMENT_EMV_CFG_CUR_IND is the position in the AID table where the next received AID record is
        		// stored. It must have been reset by getAidsFromEmvConfig.
        		int emvCurrentIndex = Integer.valueOf(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND));
        		// Example: index "0" stores the reply in slot 0, replacing the AID value placed
        		// there by getAidsFromEmvConfig, and the index becomes "1" for the next GET_AID.
        		HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_EMV_AID_TABLE + emvCurrentIndex, 0, true);
        		emvCurrentIndex ++;
        		m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND, String.valueOf(emvCurrentIndex));
            }
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION) {       // Операция по EMV протоколу
            int commandParam = cmdItem.getCommandParam();
            if (commandParam == HelperViPos.PARAM_EMV_ONLINE_TRANS            ||
            		commandParam == HelperViPos.PARAM_SEC_ONLINE_TRANS_ANY        ||
            		commandParam == HelperViPos.PARAM_SEC_ONLINE_TRANS_MAG           ||
            		commandParam == HelperViPos.PARAM_SEC_ONLINE_TRANS_CONTACT           ||
            		commandParam == HelperViPos.PARAM_SEC_ONLINE_TRANS_NO_CLESS             ||
            		commandParam == HelperViPos.PARAM_SEC_ONLINE_TRANS_CLESS             ||
            		commandParam == HelperViPos.PARAM_SEC_ONLINE_TRANS_CHIP) {
            	// The start reply is parsed for every start parameter before its first byte is
            	// checked.
            	HelperViPos.parseStartTransaction(commandParam, commandBody, m_sessionParams);
                // When the first body byte is 0, the head item is removed here, in addition to
                // whatever the caller does after true is returned.
                if (commandBody[0] == 0) {
                    m_commandQueue.poll();
                }
            } else if (commandParam == HelperViPos.PARAM_EMV_ONLINE_READ_CARD || commandParam == HelperViPos.PARAM_SEC_ONLINE_READ_CHIP) {   // Все прочитанные данные
                // The card-read reply, for both EMV and secure reads, is parsed into the session
                // by parseEmvReadCard.
                HelperViPos.parseEmvReadCard(commandBody, m_sessionParams);
            } else if (commandParam == HelperViPos.PARAM_EMV_ONLINE_COMPLETE || commandParam == HelperViPos.PARAM_SEC_ONLINE_COMPLETE_CHIP) {
                HelperViPos.parseEmvCompleteCard(commandBody, m_sessionParams);
            }
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_EMV_TAG_LIST) {  // Команда получения данных EMV карты
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, IdElement.ID_ELEMENT_EMV_TLV_LIST, 2);
		} else if (cmdItem.getCommandCode() == HelperViPos.ID_CUSTOM_COMMAND) {    // Отсылка собственной команды
            // Ответ сохраняется в сессии целиком
            m_sessionParams.put(IdElement.ID_ELEMENT_CUSTOM_RESPONSE, ConvertUtils.byteArrayToHex(commandBody));
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_FIRMWARE) {// Отсылка бинарных данных прошивки устройству
            // Сообщить о прогрессе загрузки
            m_commHandler.obtainMessage(CommBasic.COMM_MESSAGE_PROGRESS, (double) m_firmwareOffset / m_firmwareContent.length * 100.0).sendToTarget();

            // Пока данные не переданы - добавить следующий блок, последний помечается отдельно
        	if( (m_firmwareOffset < m_firmwareContent.length) &&
        			(cmdItem.getCommandParam()==0)){
        		// Progress is offset / length × 100, e.g. 3000 of 10000 bytes gives 30.0. Another
        		// block is queued only after a parameter-0 block while bytes remain. It gets
        		// parameter 0 if a further block would still start inside the content, else
        		// FINISH. With length 2500 and a block size of 1000: after the first block, offset
        		// 1000 queues a 0-block; after it, offset 2000 queues FINISH; that block is sent
        		// without a reply.
        		this.m_commandQueue.add(new CommandItem(HelperViPos.ID_UPDATE_FIRMWARE, m_firmwareOffset + HelperViPos.FIRMWARE_BLOCK_SIZE < m_firmwareContent.length ? 0 : HelperViPos.PARAM_FINISH_FIRMWARE_UPDATE));
        	}
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_CUSTOM_BATCH) {
            // Parameter 1 is never read when the buffer is built, because createCommandMessage
            // takes the next buffer from m_batchCommands. The chain stops when the list is empty.
            if (!m_batchCommands.isEmpty()) {   // Если очередь не пустая, то добавить еще одну команду
                m_commandQueue.add(new CommandItem(HelperViPos.ID_CUSTOM_BATCH, 1));
            }
        }

        // Пауза после удаления EMV приложений или ключей
        if (cmdItem.getInstructionCode() == HelperViPos.ID_PROCESS_CONFIG
        		&& (cmdItem.getArgumentCode() == HelperViPos.PARAM_EMV_CONFIG_DEL_ALL_AID || cmdItem.getArgumentCode() == HelperViPos.PARAM_EMV_CONFIG_DEL_ALL_CAPK)) {
        	
            // Blocks the calling thread for 300 ms after a delete-all of AIDs or keys, before the
            // following add commands are sent; the check uses the instruction codes, so a batch
            // command with these codes also pauses.
            int delay = 300;
            LogWriter.writeD("Set delay %dms for delete EMV data: %04X", delay, cmdItem.getArgumentCode());
            if(delay>0){
            	try {
            		Thread.sleep(delay);
            	} catch (Throwable e){
            		
            	}
            		
            }
        }
        
        return true;
    }

    /**
     * Bodies shorter than 2 bytes have no status word and throw MSG_ERROR_NO_RESP_CODE.
     */
    protected int getResponseCode(byte[] respData) throws MPosControllerException {

        // Код результата находится в последних двух байтах ответа
        if (respData.length < 2) {
            throw new MPosControllerException(StringResource.MSG_ERROR_NO_RESP_CODE);
        }

        // Беззнаковое определение кода ошибки
        return 256 * (respData[respData.length-2] & 0xFF) + (respData[respData.length-1] & 0xFF);
    }

    protected boolean isFallbackCode(int responseCode) {
    	// 0x7101 to 0x7103 count as fallback for any firmware. 0x7100 counts only when a
    	// normalised version is known and compares at or below VI218_VERSION_1_5_6 as
    	// case-insensitive text. Before the version is read, 0x7100 is not fallback.
    	return (responseCode >= 0x7101 &&
                    responseCode <= 0x7103) ||
                (responseCode == 0x7100 && isElementExists(IdElement.ID_ELEMENT_FW_VER_SET) && getElement(IdElement.ID_ELEMENT_FW_VER_SET).compareToIgnoreCase(VI218_VERSION_1_5_6)<=0);

    }

    /**
     * Returns true only for 0x9000, which also resets the retry counter. The three retry codes
     * return false while the counter allows, incrementing it each time. Any other code throws with
     * the device's error text, and so does a retry code once the counter has passed
     * MAX_REPEAT_COUNT.
     */
    protected boolean processResultCode(int responseCode) throws MPosControllerException {

    	// Признак продолжения обработки ответа
        boolean runNext = false;

        // Для некоторых кодов команда повторяется ограниченное число раз
        if ((responseCode == 0xCCFF ||
                responseCode == 0x9A8C ||
                responseCode == 0x6581)
                && m_repeatCounter <= MAX_REPEAT_COUNT)
        {
            m_repeatCounter ++;
        } else {
            // Проверка подтипа результата
            if (responseCode == 0x9000) {
                m_repeatCounter = 0;
                runNext = true;
            } else {
                throw new MPosControllerException(HelperViPos.getDeviceErrorText(responseCode));
            }
        }

        return runNext;
    }

    /**
     * Получение текстового сообщения для вывода пользователю
     * @param cmdItem элемент очереди
     * @return текстовое сообщение для вывода пользователю
     */
    @Override
    protected String getCommandUserMessage(CommandItem cmdItem) {

        // The first matching branch wins, so the more specific parameter checks for
        // READ_DEVICE_INFO, UPDATE_KEY and the online starts come before their general cases.
        String userMessage;
        if (cmdItem.getCommandCode() == HelperViPos.ID_READ_DEVICE_INFO &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_READ_INFO_STATE) {
            userMessage =  StringResource.MSG_USER_READ_STATE;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_READ_DEVICE_INFO &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_READ_INFO_DATA) {
            userMessage =  StringResource.MSG_USER_READ_INFO;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_WRITE_DEVICE_INFO )
        {
            userMessage =  StringResource.MSG_USER_WRITE_INFO;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_AUTH_DEVICE) {
            userMessage =  StringResource.MSG_USER_AUTH_DEVICE;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_EXTERNAL_AUTH_DEVICE) {
            userMessage =  StringResource.MSG_USER_EXTERNAL_AUTH_DEVICE;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_RANDOM) {
            userMessage =  StringResource.MSG_USER_GET_DATA;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_KEY &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_UPDATE_MASTER_KEY) {
            userMessage =  StringResource.MSG_USER_UPDATE_KEY;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_KEY &&
                (cmdItem.getCommandParam() == HelperViPos.PARAM_UPDATE_TRACK_KEY       ||
                        cmdItem.getCommandParam() == HelperViPos.PARAM_UPDATE_PIN_KEY     ||
                        cmdItem.getCommandParam() == HelperViPos.PARAM_UPDATE_EMV_KEY)) {
            userMessage =  StringResource.MSG_USER_UPDATE_TRANS_KEY;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GENERATE_KEY_PAIR) {
            userMessage =  StringResource.MSG_USER_GENERATE_DEVICE_KEYS;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_EXPORT_PUBLIC_KEY) {
            userMessage =  StringResource.MSG_USER_EXPORT_DEVICE_PUBLIC;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_PIN) {   // Получение PIN кода
        	userMessage =  StringResource.MSG_USER_GET_PIN;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_READ_TRACKS) {
        	userMessage =  StringResource.MSG_USER_READ_TRACKS;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                (cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_DEL_AID    ||
                        cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_DEL_ALL_AID)) {
            userMessage =  StringResource.MSG_USER_UPDATE_EMV_AID;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_ADD_AID) {
            // The progress is shown as the current index + 1 out of the count. The index is read with
            // default 0, so "1/n" is shown before any record has been handled.
            userMessage =  "Обновление EMV конфигурации приложений " +
                    (ConvertUtils.parseInt(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND), 0)+1) + "/" +
                    m_sessionParams.get(IdElement.ID_ELEMENT_EMV_AID_SIZE);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_GET_AID) {
            // Uses the same shared index as the AID load, which getAidsFromEmvConfig resets to 0,
            // so the first read shows "1/n".
            userMessage =  "Получение EMV конфигурации приложений " +
                    (ConvertUtils.parseInt(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND), 0)+1) + "/" +
                    m_sessionParams.get(IdElement.ID_ELEMENT_EMV_AID_SIZE);
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_SET_COMMON) {
            userMessage =  StringResource.MSG_USER_UPDATE_EMV_COMMON;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_GET_COMMON) {
            userMessage =  StringResource.MSG_USER_GET_EMV_COMMON;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                (cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_DEL_CAPK ||
                        cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_DEL_ALL_CAPK)) {
            userMessage =  StringResource.MSG_USER_UPDATE_EMV_KEYS;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_PROCESS_CONFIG &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_EMV_CONFIG_ADD_CAPK) {
            // Key progress reads the same ID_ELEMENT_EMV_CFG_CUR_IND as the AID messages, reset by
            // prepareEmvPublicKeys, but divides by the key count.
            userMessage =  "Обновление EMV открытых ключей " +
                    (ConvertUtils.parseInt(m_sessionParams.get(IdElement.ID_ELEMENT_EMV_CFG_CUR_IND), 0)+1) + "/" +
                    m_sessionParams.get(IdElement.ID_ELEMENT_EMV_CAPK_SIZE);
        } else if ((cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION || cmdItem.getCommandCode() == HelperViPos.ID_BALANCE_EMV) && (
                cmdItem.getCommandParam() == HelperViPos.PARAM_SEC_ONLINE_TRANS_ANY        ||
                		cmdItem.getCommandParam() == HelperViPos.PARAM_SEC_ONLINE_TRANS_CHIP    ||
                		cmdItem.getCommandParam() == HelperViPos.PARAM_SEC_ONLINE_TRANS_NO_CLESS)) {
            	// Balance requests share the start-of-operation texts with online operations when
            	// their parameter matches.
            	userMessage =  StringResource.MSG_USER_START_OPERATION_ANY;
        } else if ((cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION || cmdItem.getCommandCode() == HelperViPos.ID_BALANCE_EMV) &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_SEC_ONLINE_TRANS_MAG) {
            userMessage =  StringResource.MSG_USER_START_OPERATION_MAG;
        } else if ((cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION || cmdItem.getCommandCode() == HelperViPos.ID_BALANCE_EMV) &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_SEC_ONLINE_TRANS_CONTACT) {
            userMessage =  StringResource.MSG_USER_START_OPERATION_CHIP;
        } else if ((cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION || cmdItem.getCommandCode() == HelperViPos.ID_BALANCE_EMV) &&
                cmdItem.getCommandParam() == HelperViPos.PARAM_SEC_ONLINE_TRANS_CLESS) {
            userMessage =  StringResource.MSG_USER_START_OPERATION_CLESS;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_ONLINE_OPERATION || cmdItem.getCommandCode() == HelperViPos.ID_BALANCE_EMV ||
                cmdItem.getCommandCode() == HelperViPos.ID_CORRECT_EMV) {
            // Catch-all for any other online, balance or correction parameter, such as the card
            // read or the completion step.
            userMessage =  StringResource.MSG_USER_EMV_OPERATION;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_GET_EMV_TAG_LIST) {
            userMessage =  StringResource.MSG_USER_EMV_GET_DATA;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_IMPORT_PUBLIC_KEY) {
            userMessage =  StringResource.MSG_USER_IMPORT_PUBLIC_KEY;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_DELETE_FILE_SYSTEM) {
            userMessage =  StringResource.MSG_USER_CLEAR_ALL;
        } else if (cmdItem.getCommandCode() == HelperViPos.ID_UPDATE_FIRMWARE) {
            // Shown with two decimals, e.g. offset 1500 of 6000 bytes gives " 25.00%"; the offset
            // is advanced when the block is built, so the text reflects blocks already prepared.
            userMessage =  StringResource.MSG_USER_UPDATE_FIRMWARE + String.format(" %.2f%%", m_firmwareOffset * 100.0 / m_firmwareContent.length);
        } else {
            // Any command not listed above, for example a custom command or a batch item, shows
            // the generic text.
            userMessage =  StringResource.MSG_USER_ANY;
        }

        return userMessage;
    }

    /**
     * Получить данные для обновления микропрограммы устройства.
     * Генерируется пара RSA ключей: обе части сохраняются для расшифровки скрипта,
     * открытый ключ возвращается в виде TLV буфера
     **/
    @Override
    public byte[] getFirmwareScriptDataset(String version) throws MPosControllerException {
        // Creates a 2048-bit RSA pair, hex-encodes the encoded public key and the PKCS#8 private
        // key into TLV tags, keeps both in the inherited dataset field, and returns only the
        // public-key TLV as bytes. Any failure is wrapped in MPosControllerException with the
        // cause's message.
        try {
            KeyPair kp = RSACoder.generateKeys(2048);
            TagStore ts = new TagStore();
            ts.setValue(FW_TAG_PUBKEY, ConvertUtils.byteArrayToHex(kp.getPublic().getEncoded()));
            ts.setValue(FW_TAG_PRIVKEY, ConvertUtils.byteArrayToHex(kp.getPrivate().getEncoded()));
            // The stored dataset must outlive this call, because setFirmwareUpdateScript reads the
            // private key from it. A new call replaces the pair, so a script encrypted for the
            // earlier public key can no longer be decoded.
            super.m_firmwareScriptDataset = ts.getTagList(FW_TAG_PUBKEY+FW_TAG_PRIVKEY);
            return ConvertUtils.hexToByteArray(ts.getTagList(FW_TAG_PUBKEY));
        } catch(Throwable cause) {
            throw new MPosControllerException("Failed create firmware script dataset. "+cause.getMessage());
        }
    }

    @Override
    public void setFirmwareUpdateScript(String version, byte[] updateScript) throws MPosControllerException {
        // Needs a dataset from getFirmwareScriptDataset. The private key is rebuilt from its
        // PKCS#8 bytes, the script is decoded with RSACoder, and the resulting TLV stream is
        // turned into batch buffers. The commands run only when ID_COMMAND_CUSTOM_BATCH is queued
        // afterwards.
        try {
            TagStore ts = new TagStore();
            ts.parseTagList(super.m_firmwareScriptDataset);
            PrivateKey privk = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(ConvertUtils.hexToByteArray(ts.getValue(FW_TAG_PRIVKEY))));
            byte[] commands = RSACoder.decode(privk, updateScript);
            // Appends to m_batchCommands rather than replacing it, so buffers already pending run
            // first.
            createCommandList(commands);
        } catch(Throwable cause) {
            throw new MPosControllerException("Failed set firmware update script. "+cause.getMessage());
        }
    }

    /**
     * Carriage returns are removed so CRLF and LF input split the same way. Empty lines are
     * skipped, e.g. "0102\r\n\r\n0304" yields two buffers.
     */
    private void createCommandList(String commands) throws MPosControllerException {
        String[] ca = commands.replace("\r","").split("\n");
        for(int i = 0; i < ca.length; i++){
            if(ca[i].length() > 0)
            m_batchCommands.add(ConvertUtils.hexToByteArray(ca[i]));
        }
    }

    /**
     * Reads TLV items until the stream is exhausted and keeps only the values of FW_TAG_COMMAND
     * items, in script order. On a parse error the exception is wrapped, and buffers added before
     * the error stay in m_batchCommands.
     */
    private void createCommandList(byte[] tags) throws MPosControllerException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(tags);
            while(bais.available()>0){
                TLVItem tlvi = TLVParser.readTLVItem(bais);
                if (ConvertUtils.byteArrayToHex(tlvi.getId()).equalsIgnoreCase(FW_TAG_COMMAND))
                    m_batchCommands.add(tlvi.getValue());
            }
        } catch(Throwable cause) {
            throw new MPosControllerException("Failed create command list by tags script. "+cause.getMessage());
        }
    }
}
