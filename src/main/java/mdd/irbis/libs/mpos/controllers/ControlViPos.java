package mdd.irbis.libs.mpos.controllers;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import mdd.irbis.libs.mpos.comms.CommMessage;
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

    protected static final String FW_TAG_COMMAND = "DF33";
    protected static final String FW_TAG_PUBKEY = "DF31";
    protected static final String FW_TAG_PRIVKEY = "DF32";

    private static final int MAX_REPEAT_COUNT = 2;
    private int m_repeatCounter = 0;

    private int m_firmwareOffset = 0;

    // Сигнатуры прошивок
    private final String VERSION_SIGNATURE_1_1_0 = "131105-Vi218-V4.01";    // Устройства ревизии 1.1.0
    private final String VERSION_SIGNATURE_1_5_x = "Vi218_1.5.";            // Устройства ревизии 1.5.x

    @Override
    public boolean isOperationAvailable(String idCommand) {
        return true;
    }

    @Override
    public boolean isOperationSupported(String idCommand) {
        return true;
    }

    /**
     * Returns -1 when key 131 is absent, which is before the version command 0x7E44/0x0500 has
     * been answered. Otherwise it is a plain case-insensitive string comparison, so "Vi218_1.1.0"
     * sorts before "Vi218_1.5.6".
     */
    private int compareFirmwareVersion(String version) {
        if (!m_sessionParams.containsKey(131))
            return -1;
        return m_sessionParams.get(131).compareToIgnoreCase(version);
    }

    @Override
    public void prepareEmvConfig(String emvCommonConfig, String[] emvCustomConfig, int offset) throws MPosControllerException {
        try {
            TagStore customStore = new TagStore();
            TagStore commonStore = new TagStore();

            // Парсинг общей части конфигурации
            commonStore.parseTagList(emvCommonConfig);

            // Очистка текущей EMV конфигурации
            clearEmvConfig();
            
            // Firmware strings are compared case-insensitively as text, so only versions
            // "Vi218_1.5.6" and later send the common record. An unknown version counts as older
            // and gets the 1.1.0 record layout.
            if(this.compareFirmwareVersion("Vi218_1.5.6")>=0){
            	// Параметры работы процессинга общие для всех ключей и не устанавливаются для каждого AID в отдельности
            	m_sessionParams.put(773, getCommonEmvRecord_1_5_3(commonStore));
            }
            // Формирование и загрузка уникальных записей по каждому AID
            int elementsCount = 0;
            if (emvCustomConfig != null) {
                // Entries before offset are skipped. An entry that fails to parse aborts the whole
                // preparation, but records already stored stay in the session.
                for (int i=offset; i<emvCustomConfig.length; i++) {
                    customStore.clear();
                    customStore.parseTagList(emvCustomConfig[i]);

                    // Параметры работы процессинга, уникальные для каждого AID в отдельности
                    m_sessionParams.put(257 + elementsCount,
                            (this.compareFirmwareVersion("Vi218_1.5.6")<0)?getCustomEmvRecord_1_1_0(customStore, commonStore):getCustomEmvRecord_1_5_3(customStore, commonStore, false));
                    elementsCount ++;
                }
            }

            // Сбросить текущий индекс и установить количество записей
            m_sessionParams.put(768, String.valueOf(0));
            m_sessionParams.put(256, String.valueOf(elementsCount));
        } catch(Exception cause) {
            // Ошибка подготовки EMV конфигурации
            LogWriter.writeException(cause);
            throw new MPosControllerException("Ошибка обработки EMV конфигурации");
        }
    }

    // Получение списка AID из EMV конфигурации
    private void getAidsFromEmvConfig(String[] emvCustomConfig) throws MPosControllerException {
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
                    if (!customStore.isExists(0x9F06)) continue;
                    m_sessionParams.put(257 + elementsCount, customStore.getValue(0x9F06));
                    elementsCount++;
                }
            }

            // Сбросить текущий индекс и установить количество записей
            m_sessionParams.put(768, String.valueOf(0));
            m_sessionParams.put(256, String.valueOf(elementsCount));
        } catch(Exception cause) {
            // Ошибка подготовки EMV конфигурации
            LogWriter.writeException(cause);
            throw new MPosControllerException("Ошибка обработки EMV конфигурации");
        }
    }

    private String getTagValueThrowsIfNoExists(TagStore customStore, int tagId) throws Exception {
        String value = customStore.getValue(tagId);
        // An empty value is treated the same as a missing tag.
        if (value == null || value.length() <= 0)
            throw new Exception(String.format("Mandatory tag not exists: %X", tagId));
        return value;
    }

    /**
     * The AID value takes priority, and the common value is used only when the AID value is
     * missing or empty.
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

    private String getTagValueWithDefault(TagStore customStore, int tagId, String defValue) throws Exception {
        String value = customStore.getValue(tagId);
        if (value == null || value.length() <= 0)
            value = defValue;
        return value;
    }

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
        String aid = getTagValueThrowsIfNoExists(customStore, 0x9F06);
        String selIndicator = getTagValueThrowsIfNoExists(customStore, 0xDF12);
        String DDOL = getTagValueThrowsIfNoExists(customStore, 0x9F49);
        String appVersion = getTagValueThrowsIfNoExists(customStore, 0x9F09);
        // The threshold comes as hex, is turned into an 11-digit decimal, and each digit is sent
        // as its ASCII code. For example, "03E8" becomes 1000, then "00000001000", then
        // "3030303030303031303030".
        String threshold = FormatUtils.getLeftFormatZero(String.valueOf(Long.parseLong(getTagValueThrowsIfNoExists(customStore, 0xDF07), 16)), 11);
        String minRandPercent = getTagValueThrowsIfNoExists(customStore, 0xDF08);
        String maxRandPercent = getTagValueThrowsIfNoExists(customStore, 0xDF09);
        String tacDecline = getTagValueThrowsIfNoExists(customStore, 0xDF04);
        String tacOnline = getTagValueThrowsIfNoExists(customStore, 0xDF05);
        String tacDefault = getTagValueThrowsIfNoExists(customStore, 0xDF03);

        // Получить параметры общей конфигурации
        
        String terminalType = String.format("%02X", Integer.valueOf(getTagValueThrowsIfNoExists(commonStore, 0x9F35), 10));
        String terminalCaps = getTagValueThrowsIfNoExists(commonStore, 0x9F33);
        String terminalAddCaps = getTagValueThrowsIfNoExists(commonStore, 0x9F40);

        // Разрешение переопределения настроек общей конфигурации настройками AID
        if (customStore.isExists(0x9F35)) {
            terminalType = customStore.getValue(0x9F35);
        }
        if(customStore.isExists(0x9F33)){
            terminalCaps = customStore.getValue(0x9F33);
        }
        if(customStore.isExists(0x9F40)) {
            terminalAddCaps = customStore.getValue(0x9F40);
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

        LogWriter.writeD("EmvConfig record: " + resultValue);
        return resultValue;
    }

    // Получить Tlv буфер общей записи для FW 1.5.3
    private String getCommonEmvRecord_1_5_3(TagStore commonStore) throws Exception {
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
        String aid = getTagValueThrowsIfNoExists(customStore, 0x9F06);
        String selIndicator = getTagValueThrowsIfNoExists(customStore, 0xDF12);
        // On this firmware, missing DDOL and TDOL default to "9F3704", and floor limit and
        // threshold default to "00000001".
        String DDOL = getTagValueWithDefault(customStore, 0x9F49, "9F3704");
        String TDOL = getTagValueWithDefault(customStore, 0x97, "9F3704");
        String appVersion = getTagValueThrowsIfNoExists(customStore, 0x9F09);
        String floorLimit = getTagValueWithDefault(customStore, 0x9F1B, "00000001");
        String threshold = getTagValueWithDefault(customStore, 0xDF07, "00000001");
        String minRandPercent = getTagValueWithDefault(customStore, 0xDF08, "01");
        String maxRandPercent = getTagValueWithDefault(customStore, 0xDF09, "01");
        String tacDecline = getTagValueThrowsIfNoExists(customStore, 0xDF04);
        String tacOnline = getTagValueThrowsIfNoExists(customStore, 0xDF05);
        String tacDefault = getTagValueThrowsIfNoExists(customStore, 0xDF03);

        String ttq9F66 = getTagValueFullConfigThrowsIfNoExists(commonStore, customStore, 0x9F66);
        String cvmReqAmtLimit = getTagValueFullConfigWithDefault(commonStore, customStore, 0xDF13, "000000002000");
        String clessTrnAmtLimit = getTagValueFullConfigWithDefault(commonStore, customStore, 0xDF14, "000000999999");
        // The contactless floor limit falls back to the AID floor limit when neither config
        // contains tag DF15.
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
        LogWriter.writeD("EmvConfig record: " + resultValue);
        return resultValue;
    }
    

    @Override
    public void prepareEmvPublicKeys(String[] emvPublicKeys) throws MPosControllerException {
        try {
            TagStore capkStore = new TagStore();

            // Очистка текущей EMV таблицы публичных ключей
            clearEmvPublicKeys();

            // Формирование и загрузка уникальных записей по каждому ключу
            for (int i=0; i<emvPublicKeys.length; i++) {
                capkStore.clear();
                capkStore.parseTagList(emvPublicKeys[i]);
                // Keys are stored under 513 + i, and key 512 gets the count. A null or invalid
                // entry aborts the whole table through the catch below.
                m_sessionParams.put(513 + i, getCustomPublicKeyRecord(capkStore));
            }

            // Сбросить текущий индекс и установить количество ключей
            m_sessionParams.put(768, String.valueOf(0));
            m_sessionParams.put(512, String.valueOf(emvPublicKeys.length));
        } catch(Exception cause) {
            // Ошибка подготовки EMV публичных ключей
            LogWriter.writeException(cause);
            throw new MPosControllerException("Ошибка обработки таблицы EMV ключей");
        }
    }

    //Получить буфер записи для конкретного публичного ключа
    private String getCustomPublicKeyRecord(TagStore capkStore) throws Exception {
        String rid = getTagValueThrowsIfNoExists(capkStore, 0xDF21);
        String index = getTagValueThrowsIfNoExists(capkStore, 0xDF22);
        String exponent = getTagValueThrowsIfNoExists(capkStore, 0xDF23);
        String modulus = getTagValueThrowsIfNoExists(capkStore, 0xDF31);
        String value = capkStore.getValue(0xDF32);

        // Формирование записи в соответствии с требованиями к формату записи в протоколе ВИПОС
        // TODO Расчет длины следует выполнить более правильно, но с учетом того, что поддерживаются только ключи типа 1 (RSA)
        int publicKeyLength = modulus.length() / 2 + exponent.length() / 2 + 4;
        if (capkStore.isExists(0xDF32))
            publicKeyLength += 20;
        String capkRecord =
            
                FormatUtils.getLeftFormatZero(rid, 10) +                                                            // TAG_PK_RID, [M]
                FormatUtils.getLeftFormatZero(index, 2) +                                                           // TAG_PK_INDEX, [M]
                FormatUtils.getLeftFormatZero(String.format("%04X", Integer.valueOf(publicKeyLength)), 4) + // TAG_PK_LEN_TOTAL, [M]
                (capkStore.isExists(0xDF32) ? "01" : "00") +                                                                     // TAG_PK_EXP_IN_CHECKSUM, [M]
                FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(1)), 2) +                   // TAG_PK_TYPE, [M]
                FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(modulus.length() / 2)), 2) + modulus +  // TAG_PK_MODULUS, [M]
                FormatUtils.getLeftFormatZero(String.format("%02X", Integer.valueOf(exponent.length() / 2)), 2) + exponent + // TAG_PK_EXPONENT, [M]
                (!capkStore.isExists(0xDF32) ? "" : value);                                                                      // TAG_PK_CHECKSUM

        return capkRecord;
    }

    @Override
    protected void createCommandQueue(String idCommand, int idAttribute) throws MPosControllerException {

        // Создать и поместить в очередь команды для начала операции

        if (idCommand.equalsIgnoreCase("GetInfo")) {

            // Если указано, то добавить соединение с устройством
            if (idAttribute == 1) {
                m_commandQueue.add(new CommandItem(0x8014, 0x10));
                m_commandQueue.add(new CommandItem(0x8013, 0));
            }

            // Добавляется минимальный набор команд для получения информации об устройстве
            m_commandQueue.add(new CommandItem(0x7E44, 0x0201));
            m_commandQueue.add(new CommandItem(0x7E44, 0x0401));
            m_commandQueue.add(new CommandItem(0x7E44, 0x0301));
            m_commandQueue.add(new CommandItem(0x7E44, 0x0500));   // Версия прошивки
            m_commandQueue.add(new CommandItem(0x7E44, 0x0601));

        } else if (idCommand.equalsIgnoreCase("GetEMVConfig")) {

            // Получить конфигурацию по каждому AID из списка в сессии
            if (idAttribute == 16) {
            	
            	int emvAidsCount = 0;
            	if(m_sessionParams.containsKey(774)){
            		// A stored AID list (key 774, one record per line) rebuilds keys 256/257+
            		// before the count is read. With no AIDs the command fails instead of queuing
            		// nothing.
            		this.getAidsFromEmvConfig(m_sessionParams.get(774).split("\n"));
            	}
            	if(m_sessionParams.containsKey(256)){
            		emvAidsCount = Integer.valueOf(m_sessionParams.get(256));
            	}
                if(emvAidsCount<=0)
                	throw new MPosControllerException("Ошибка обработки EMV конфигурации");
                for (int i=0; i<emvAidsCount; i++) {
                    m_commandQueue.add(new CommandItem(0x7E44, 0x24));
                }
            } else {
                // Считать общую EMV конфигурацию
                m_commandQueue.add(new CommandItem(0x7E44, 0x0703));
            }

        } else if (idCommand.equalsIgnoreCase("WriteInfo")) {
            // Записываем данные, которые есть в сессии
            if (m_sessionParams.containsKey(72))
                m_commandQueue.add(new CommandItem(0x7E44, 0x0200));

            if (m_sessionParams.containsKey(73))
                m_commandQueue.add(new CommandItem(0x7E44, 0x0400));

            if (m_sessionParams.containsKey(74))
                m_commandQueue.add(new CommandItem(0x7E44, 0x0300));

            if (m_sessionParams.containsKey(79))
                m_commandQueue.add(new CommandItem(0x7E44, 0x0600));

        } else if (idCommand.equalsIgnoreCase("EnterPIN")){
        	m_commandQueue.add(new CommandItem(0x8018, 0));
            
        } else if (idCommand.equalsIgnoreCase("SetEMVConfig")) {

            // Получить количество элементов в списках
            int emvAidsCount = 0;
            int emvCapkCount = 0;
            if (m_sessionParams.containsKey(256))
                emvAidsCount = Integer.valueOf(m_sessionParams.get(256));
            if (m_sessionParams.containsKey(512))
                emvCapkCount = Integer.valueOf(m_sessionParams.get(512));

            // Установить подключение, если есть что загружать
            if ((emvAidsCount > 0 || emvCapkCount > 0 || m_sessionParams.containsKey(773))&& idAttribute == 1) {
                m_commandQueue.add(new CommandItem(0x8014, 0x10));
                m_commandQueue.add(new CommandItem(0x8013, 0));
            }

            // Проверка версии прошивки при заданных ограничениях
            if ((m_sessionParams.containsKey(132))||(m_sessionParams.containsKey(133))) {
                m_commandQueue.add(new CommandItem(0x7E44, 0x0500));
            }

            // Обновление общих настроек процессинга
            if (m_sessionParams.containsKey(773))
            	m_commandQueue.add(new CommandItem(0x7E44, 0x0702));

            // Создать очередь
            int i;
            if (emvAidsCount > 0) {
                // All applications are deleted before updates are sent. One 0x11 item is queued
                // per AID record prepared in the session.
                m_commandQueue.add(new CommandItem(0x7E44, 0x22));         // Удаление всех EMV приложений
                for (i=0; i<emvAidsCount; i++) {
                    m_commandQueue.add(new CommandItem(0x7E44, 0x11));     // Обновление EMV конфигурации приложений
                }
            }

            if (emvCapkCount > 0) {
                m_commandQueue.add(new CommandItem(0x7E44, 0x0122));       // Удаление всех EMV ключей
                for (i=0; i<emvCapkCount; i++) {
                    m_commandQueue.add(new CommandItem(0x7E44, 0x0111));    // Обновление EMV открытых ключей
                }
            }

        } else if (idCommand.equalsIgnoreCase("ProcessCard")) {

            // Для проведения операции вначале необходимо установить подключение
            m_commandQueue.add(new CommandItem(0x8014, 0x10));
            m_commandQueue.add(new CommandItem(0x8013, 0));

            // Проверка версии прошивки при заданных ограничениях
            if ((m_sessionParams.containsKey(132))
            		||(m_sessionParams.containsKey(133))) {
                m_commandQueue.add(new CommandItem(0x7E44, 0x0500));
            }

            if (m_sessionParams.containsKey(74))
                m_commandQueue.add(new CommandItem(0x7E44, 0x0300));

            // Команда запуска операции по картридеру
            if (idAttribute == 0) {
                m_commandQueue.add(new CommandItem(0x7E41, 0xC700));
            } else if (idAttribute == 1) {
                // Магнитная полоса
                m_commandQueue.add(new CommandItem(0x7E41, 0xC100));
            } else if (idAttribute == 2) { 		
                // Чип
                m_commandQueue.add(new CommandItem(0x7E41, 0xC200));
            } else if (idAttribute == 3) {
                // Бесконтактный режим
                m_commandQueue.add(new CommandItem(0x7E41, 0xC400));
            } else if (idAttribute == 4) {
                m_commandQueue.add(new CommandItem(0x7E41, 0xC600));
            } else if (idAttribute == 5) {
                m_commandQueue.add(new CommandItem(0x7E41, 0xC300));
            }

            // Every start mode except magnetic stripe (1) is followed by the read-card step.
            if (idAttribute != 1)
                m_commandQueue.add(new CommandItem(0x7E41, 0xC601));   // Обращение к карте (поместите карту в считыватель)
        } else if (idCommand.equalsIgnoreCase("CompleteEMV")) {
            m_commandQueue.add(new CommandItem(0x7E41, 2));     // Завершение выполнения операции по EMV протоколу
        } else if (idCommand.equalsIgnoreCase("UpdateKeys")) {
            // Обновление ключей устройства
            // Мастер-ключ
            if (idAttribute == 0 || idAttribute == 1) {
                if (m_sessionParams.containsKey(16))
                    m_commandQueue.add(new CommandItem(0x8015, 0xF0));
                m_commandQueue.add(new CommandItem(0x8015, 0));
            }

            if (idAttribute == 0 || idAttribute == 3)
                m_commandQueue.add(new CommandItem(0x8015, 1));

            if (idAttribute == 0 || idAttribute == 2)
                m_commandQueue.add(new CommandItem(0x8015, 3));

            if (idAttribute == 0 || idAttribute == 4)
                m_commandQueue.add(new CommandItem(0x8015, 4));

        } else if (idCommand.equalsIgnoreCase("ExternAuth")) {

            m_commandQueue.add(new CommandItem(0x8014, 0x10));
            m_commandQueue.add(new CommandItem(0x8013, 0));
        } else if (idCommand.equalsIgnoreCase("ImportPublic")) {

            m_commandQueue.add(new CommandItem(0x8014, 0x10));
            m_commandQueue.add(new CommandItem(0x8013, 0));

        } else if (idCommand.equalsIgnoreCase("DisplayText")) {
            m_commandQueue.add(new CommandItem(0x7E13, 0));
        } else if (idCommand.equalsIgnoreCase("CustomCommand")) {
            // Непосредственная отсылка ранее подготовленного буфера командой 0xFFFF
            m_commandQueue.add(new CommandItem(0xFFFF, 0));
        } else if (idCommand.equalsIgnoreCase("FormatDevice")) {
            m_commandQueue.add(new CommandItem(0x8014, 8));
            m_commandQueue.add(new CommandItem(0x80F0, 0));
        } else if (idCommand.equalsIgnoreCase("UpdateFirmware")) {
            // The offset is reset here so that a new update always starts from the first byte.
            m_firmwareOffset = 0;

            // Соединение, чтение версии прошивки, инициализация загрузки и первый блок данных
            m_commandQueue.add(new CommandItem(0x8014, 0x10));
            m_commandQueue.add(new CommandItem(0x8013, 0));
            m_commandQueue.add(new CommandItem(0x7E44, 0x0500));
            m_commandQueue.add(new CommandItem(0xFFFE, 1));
            m_commandQueue.add(new CommandItem(0xFFFE, 0));
        } else if (idCommand.equalsIgnoreCase("CustomBatch")) {
            // Element 61456 holds newline-separated hex commands. Any commands added earlier, for
            // example by setFirmwareUpdateScript, stay in the list and run as well.
            if (isElementExists(61456)) {
                createCommandList(getElement(61456));
            }
            if( m_batchCommands.size() > 0 ) {
                // Если указано, то добавить соединение с устройством
                if (idAttribute == 1) {
                    m_commandQueue.add(new CommandItem(0x8014, 0x10));
                    m_commandQueue.add(new CommandItem(0x8013, 0));
                }
                // Выполнение серии команд
                m_commandQueue.add(new CommandItem(0xFFF0, 0));
            } else {
                throw new MPosControllerException("Ошибка параметров формирования команды");
            }
        }

        // Проверка наличия команды
        if (m_commandQueue.size() <= 0) {
            throw new MPosControllerException("Ошибка параметров формирования команды");
        }
    }

    @Override
    protected CommMessage createCommandMessage(CommandItem cmdItem) throws MPosControllerException {

        byte[] commandData = null;
        LogWriter.writeD("createCommandMessage. cmdItem.code: %04X, cmdItem.param: %04X", cmdItem.getCommandCode(), cmdItem.getCommandParam());

        // Разбор и проверка команды
        if (cmdItem.getCommandCode() == 0x7E10) {               // Чтение информации
            commandData = HelperViPos.createReadInfoCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == 0x8011) {       // Загрузка информации
            commandData = HelperViPos.createWriteInfoCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x7E89) {   // Загрузка Bluetooth имени
            commandData = HelperViPos.createWriteDeviceBtName(m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x8012) {        // Авторизация
            commandData = HelperViPos.createAuthCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x8013) {        // Внешняя авторизация
        	// Если случайное число не получено, используется значение по умолчанию
        	if(!isElementExists(16)){
        		// When no value is stored under key 16, a 16-byte default is used so that the
        		// external auth command can still be built.
        		setElement(16, ConvertUtils.byteArrayToHex(MemUtils.newByteBuffer(16, (byte)0xFF)));
        	}
            commandData = HelperViPos.createExternalAuthCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x8014) {         // Запрос случайного числа
            commandData = HelperViPos.createGetRandomCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == 0x8015) {          // Работа с ключами устройства
            commandData = HelperViPos.createUpdateKey(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x8016) {        // Генерация ключей устройства
            commandData = HelperViPos.createGenerateKeyPairCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x8017) {       // Чтение публичного ключа
            commandData = HelperViPos.createExportPublicKeyCommand();
        } else if (cmdItem.getCommandCode() == 0x8018) {    // Получение PIN-кода
        	commandData = HelperViPos.createGetPinCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x8021) {
            commandData = HelperViPos.createReadTracksCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == 0x7E44) {          // Работа с EMV данными
            if (cmdItem.getCommandParam() == 0x0201  ||
                    cmdItem.getCommandParam() == 0x0301     ||
                    cmdItem.getCommandParam() == 0x0401   ||
                    cmdItem.getCommandParam() == 0x0500    ||
                    cmdItem.getCommandParam() == 0x0601) {
                commandData = HelperViPos.createGetConfigCommand(cmdItem.getCommandParam());
            } else {
                commandData = HelperViPos.createUpdateConfigCommand(cmdItem.getCommandParam(), m_sessionParams);
            }
        } else if (cmdItem.getCommandCode() == 0x7E41) {
            commandData = HelperViPos.createOnlineCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x7E43) {
            commandData = HelperViPos.createEmvBalanceCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x7E45) {
            commandData = HelperViPos.createEmvGetTagsListCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x7E46) {
            commandData = HelperViPos.createEmvCorrectCommand(cmdItem.getCommandParam());
        } else if (cmdItem.getCommandCode() == 0x80E0) {     // Импорт ключа
            commandData = HelperViPos.createImportPublicKeyCommand(cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x7E13) {     // Отображение информации на экране
            commandData = HelperViPos.createDisplayTextCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0xFFFF) {    // Отсылка собственной команды
            // Непосредственное выполнение команды
            commandData = ConvertUtils.hexToByteArray(m_sessionParams.get(61441));
        } else if (cmdItem.getCommandCode() == 0x80F0) {       // Полная очистка данных устройства
            commandData = HelperViPos.createDeleteFileSystemCommand(m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0xFFFE) { // Отсылка бинарных данных прошивки устройству
        	// Данные прошивки передаются частями по 1000 байт
        	if(this.getElement(131).equalsIgnoreCase("Vi218_1.1.0")){
        		commandData = HelperViPos.createUpdateFirmwareCommand_1_1_0(m_firmwareContent, m_firmwareOffset);
        		// The 1.1.0 path sends data even for the param 1 item, so both queued items carry
        		// 1000-byte blocks there.
        		m_firmwareOffset += 1000;
        	} else {
        		if(cmdItem.getCommandParam()==1){ // Первая команда (Метаданные пакета)
        			// On 1.5.x the param 1 item carries only the total length and does not move
        			// the offset.
        			commandData = HelperViPos.createInitUpdateFirmware_1_5_3(m_firmwareContent.length);        			
        		} else { // на загрузке данных
        			commandData = HelperViPos.createUpdateFirmwareCommand_1_5_3(m_firmwareContent, m_firmwareOffset);
            		m_firmwareOffset += 1000;
        		}
        	}        	
        } else if (cmdItem.getCommandCode() == 0xFFF0) {
            // The batch list is consumed from the front. Each 0xFFF0 reply queues another 0xFFF0
            // while the list still has items.
            commandData = m_batchCommands.remove(0);
            // Нужно получить код команды и аттрибуты для корректной обработки ответа МПОС
            try {
                // The first four bytes of a batch buffer are read as the real command code and
                // parameter. Response handling, the timer and the no-response rules then follow
                // the real command and not 0xFFF0. If the buffer is too short, the item keeps its
                // previous values.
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
            throw new MPosControllerException("Неизвестная команда");
        }
        LogWriter.writeHexDump("createCommandMessage. command data: ", commandData);

        // Новое сообщение с командой и временем ожидания ответа от устройства
        CommMessage commMessage = new CommMessage();
        boolean isNoResp = false;
        boolean isIterative = false;

        // Команды, на которые устройство не присылает ответ
        if ((cmdItem.getInstructionCode() == 0x7E44 &&
                cmdItem.getArgumentCode() == 0x0600) ||
                (cmdItem.getInstructionCode() == 0x7E89)) isNoResp = true;

        // Последний блок прошивки отправляется без ожидания ответа
        if (cmdItem.getInstructionCode() == 0xFFFE && cmdItem.getArgumentCode() == 2) isNoResp = true;

        commMessage.setMessageIn(HelperViPos.getCommandTimer(cmdItem.getInstructionCode(), cmdItem.getArgumentCode()), isNoResp, isIterative, commandData);

        return commMessage;
    }

    @Override
    protected boolean processCommandMessage(CommMessage commMessage) throws MPosControllerException {

        // Сбросить код результата предыдущей команды
        m_sessionParams.remove(0);

        // Проверить результат обмена с устройством
        if (commMessage.getCode() == 101) {
            throw new MPosControllerException("Ошибка обмена с устройством");
        }
        if (commMessage.getCode() == 200) {
            throw new MPosControllerException("Таймаут получения данных от устройства");
        }
        if (commMessage.getCode() == 100) {
            throw new MPosControllerException("Системная ошибка взаимодействия с устройством");
        }
        if (commMessage.getCode() == 300) {
            throw new MPosControllerException("Ошибка соединения с устройством");
        }
        if (commMessage.getCode() != 0) {
            throw new MPosControllerException("Ошибка обработки ответа устройства");
        }

        // Для OK по отсылке и без ответа - это нормально, на этом выполнение команды успешно завершено
        if (commMessage.getNoResp() && !commMessage.getIterative()) return true;
        return processViPOSMessage(commMessage);
    }

    protected String processFirmwareVersion(String version) {
    	// определение версии по идентификатору
    	String v = version.toUpperCase();
        // The matching is case-insensitive, but the returned value uses the canonical case of the
        // constant.
        if(v.indexOf(VERSION_SIGNATURE_1_1_0.toUpperCase())>=0)
        	version = "Vi218_1.1.0";
        else {
        	int pos = v.indexOf(VERSION_SIGNATURE_1_5_x.toUpperCase());
        	if(pos>=0){
        		pos += VERSION_SIGNATURE_1_5_x.length();
        		// Only one character after the 1.5 prefix is kept, so "xxVi218_1.5.6-build"
        		// becomes "Vi218_1.5.6". That keeps the text comparisons against "Vi218_1.5.6"
        		// consistent. Strings matching neither signature are returned unchanged.
        		version = VERSION_SIGNATURE_1_5_x + v.substring(pos, pos+1);
        	}
        		
        }
        return version;
    }
    
    protected boolean processViPOSMessage(CommMessage commMessage) throws MPosControllerException {

        // Полученные данные
        byte[] commandBody = commMessage.getData();
        int responseCode;

        // Нет данных: считать код успешным
        if (commandBody == null) {
            // A reply with no body, for example from a no-response command, is treated as success.
            responseCode = 0x9000;
        } else {
            responseCode = getResponseCode(commandBody);
        }
        m_sessionParams.put(0, String.valueOf(responseCode));

        // Получить текущую команду из очереди
        CommandItem cmdItem = m_commandQueue.peek();

        // Требуется fallback: отметить в сессии и удалить текущую команду из очереди
        if (isFallbackCode(responseCode) && cmdItem.getCommandCode() == 0x7E41) {
            m_sessionParams.put(1035, "1");
            m_commandQueue.poll();
            return true;
        }

        // Остальные коды ошибок анализируются
        if (!processResultCode(responseCode)) {
            return false;
        }

        if (cmdItem.getCommandCode() == 0x7E10) {
            if (cmdItem.getCommandParam() == 0) {            // Проверки состояния устройства
                HelperViPos.parseReadDeviceInfoState(commandBody, m_sessionParams);
            } else if (cmdItem.getCommandParam() == 1) {      // Чтение информации об устройстве
                HelperViPos.parseReadDeviceInfoData(commandBody, m_sessionParams);
            }
        } else if (
        		( cmdItem.getCommandCode() == 0x8011 ) ||
                ( cmdItem.getCommandCode() == 0x7E89 )
                ) {     // Загрузка информации - ответ не разбирается
        } else if (cmdItem.getCommandCode() == 0x8012) {       // Авторизация
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, 11, 16);
        } else if (cmdItem.getCommandCode() == 0x8013) {       // Внешняя авторизация - ответ не разбирается
        } else if (cmdItem.getCommandCode() == 0x8014) {        // Чтение случайного числа
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, 10, 8);
        } else if (cmdItem.getCommandCode() == 0x8015) {         // Работа с ключами устройства
            if (cmdItem.getCommandParam() == 0) {                     // Обновлен мастер-ключ
                // Расшифровать новый мастер-ключ текущим и сохранить
                byte[] curKey = ConvertUtils.hexToByteArray(m_sessionParams.get(16));
                byte[] encKey = ConvertUtils.hexToByteArray(m_sessionParams.get(17));
                if (curKey == null || curKey.length != 16) {
                    LogWriter.writeE("Bad master key, length: %s", (curKey == null) ? "null" : String.valueOf(curKey.length));
                    throw new MPosControllerException("Сбой системы, данные ключей некорректны");
                }
                if (encKey == null || encKey.length != 16) {
                    LogWriter.writeE("Bad update master key, length: %s", (encKey == null) ? "null" : String.valueOf(encKey.length));
                    throw new MPosControllerException("Сбой системы, данные ключей некорректны");
                }
                try {
                    byte[] newKey = CryptUtils.Decrypt3DesECB(encKey, curKey);                                          // Расшифровка нового мастер-ключа
                    // Положить в сессию полученный новый мастер-ключ и удалить зашифрованное значение
                    m_sessionParams.put(16, ConvertUtils.byteArrayToHex(newKey));
                    m_sessionParams.remove(17);
                } catch(Exception cause) {
                    LogWriter.writeException(cause);
                    throw new MPosControllerException("Сбой системы, ошибка безопасности");
                }
            }
        } else if (cmdItem.getCommandCode() == 0x8016) {       // Генерация ключей устройства
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, 59, 128);
        } else if (cmdItem.getCommandCode() == 0x8017) {      // Чтение публичного ключа
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, 59, 128);
        } else if (cmdItem.getCommandCode() == 0x8018) {    // Получение PIN кода
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, 1028, 8);
        } else if (cmdItem.getCommandCode() == 0x8021) {     // Считывание магнитной карты
            HelperViPos.parseReadTracks(commandBody, cmdItem.getCommandParam(), m_sessionParams);
        } else if (cmdItem.getCommandCode() == 0x7E44) {         // Работа с EMV данными
            int commandParam = cmdItem.getCommandParam();
            if (commandParam == 0x0201) {
                byte[] element = new byte[8];
                System.arraycopy(commandBody, 0, element, 0, 8);
                // A first byte of 0xFF means the field is empty, and an empty string is stored in
                // that case. The reply must hold at least 8 bytes.
                m_sessionParams.put(5, element[0] != -1 ? new String(element) : "");
            } else if (commandParam == 0x0301) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, 7, 2);
            } else if (commandParam == 0x0401) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, 6, 2);
            } else if (commandParam == 0x0500) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, 129, 0, false);
                
                // Проверка версии прошивки устройства
                String fwVerDev = m_sessionParams.get(129);	// Версия прошивки устройства
                String fwVerSet = processFirmwareVersion(fwVerDev);
                m_sessionParams.put(131, fwVerSet);
                
            	// The limits in keys 132 and 133 are compared as text against the processed
            	// version, so they must use the same "Vi218_1.x.y" form. Key 134 gets -1 for too
            	// old and 1 for too new before the throw.
            	if(m_sessionParams.containsKey(132) &&
            			fwVerSet.compareToIgnoreCase(m_sessionParams.get(132))<0){
            		LogWriter.writeE("Version min. check failed. MinVer: "+m_sessionParams.get(132)+
            				"; SetVer: "+fwVerSet+"; DevVer: "+fwVerDev);
            		m_sessionParams.put(134, "-1");
            		throw new MPosControllerException("Ошибка проверки версии устройства");
            	}
            	if(m_sessionParams.containsKey(133) &&
            			fwVerSet.compareToIgnoreCase(m_sessionParams.get(133))>0){
            		LogWriter.writeE("Version max. check failed. MaxVer: "+m_sessionParams.get(133)+
            				"; SetVer: "+fwVerSet+"; DevVer: "+fwVerDev);
            		m_sessionParams.put(134, "1");
            		throw new MPosControllerException("Ошибка проверки версии устройства");
            	}
        	} else if (commandParam == 0x0601) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, 130, 3, false);
            } else if (commandParam == 0x0703) {
            	HelperViPos.parseOneParam(commandBody, m_sessionParams, 773, 0, true);
            } else if (commandParam == 0x24) {
        		// Key 768 is the position in the 257+ range where the next received AID record is
        		// stored. It must have been reset by getAidsFromEmvConfig.
        		int emvCurrentIndex = Integer.valueOf(m_sessionParams.get(768));
        		HelperViPos.parseOneParam(commandBody, m_sessionParams, 257 + emvCurrentIndex, 0, true);
        		emvCurrentIndex ++;
        		m_sessionParams.put(768, String.valueOf(emvCurrentIndex));
            }
        } else if (cmdItem.getCommandCode() == 0x7E41) {       // Операция по EMV протоколу
            int commandParam = cmdItem.getCommandParam();
            if (commandParam == 0            ||
            		commandParam == 0xC700        ||
            		commandParam == 0xC100           ||
            		commandParam == 0xC200           ||
            		commandParam == 0xC300             ||
            		commandParam == 0xC400             ||
            		commandParam == 0xC600) {
            	HelperViPos.parseStartTransaction(commandParam, commandBody, m_sessionParams);
                // A zero first byte removes the current command here. Whatever the caller does
                // with the queue afterwards then applies to the next command.
                if (commandBody[0] == 0) {
                    m_commandQueue.poll();
                }
            } else if (commandParam == 1 || commandParam == 0xC601) {   // Все прочитанные данные
                HelperViPos.parseEmvReadCard(commandBody, m_sessionParams);
            } else if (commandParam == 2 || commandParam == 0xC602) {
                HelperViPos.parseEmvCompleteCard(commandBody, m_sessionParams);
            }
        } else if (cmdItem.getCommandCode() == 0x7E45) {  // Команда получения данных EMV карты
        	HelperViPos.parseOneParam(commandBody, m_sessionParams, 1105, 2);
		} else if (cmdItem.getCommandCode() == 0xFFFF) {    // Отсылка собственной команды
            // Ответ сохраняется в сессии целиком
            m_sessionParams.put(61442, ConvertUtils.byteArrayToHex(commandBody));
        } else if (cmdItem.getCommandCode() == 0xFFFE) {// Отсылка бинарных данных прошивки устройству
            // Сообщить о прогрессе загрузки
            m_commHandler.obtainMessage(2, (double) m_firmwareOffset / m_firmwareContent.length * 100.0).sendToTarget();

            // Пока данные не переданы - добавить следующий блок, последний помечается отдельно
        	if( (m_firmwareOffset < m_firmwareContent.length) &&
        			(cmdItem.getCommandParam()==0)){
        		// m_firmwareOffset has already been advanced when the block was built, so this
        		// checks what remains. For example, with 2500 bytes the blocks start at 0 and 1000
        		// with param 0. The block at 2000 is the last one, because 2000+1000 >= 2500, so
        		// it gets param 2 and is sent without waiting for a reply.
        		this.m_commandQueue.add(new CommandItem(0xFFFE, m_firmwareOffset + 1000 < m_firmwareContent.length ? 0 : 2));
        	}
        } else if (cmdItem.getCommandCode() == 0xFFF0) {
            if (!m_batchCommands.isEmpty()) {   // Если очередь не пустая, то добавить еще одну команду
                m_commandQueue.add(new CommandItem(0xFFF0, 1));
            }
        }

        // Пауза после удаления EMV приложений или ключей
        if (cmdItem.getInstructionCode() == 0x7E44
        		&& (cmdItem.getArgumentCode() == 0x22 || cmdItem.getArgumentCode() == 0x0122)) {
        	
            int delay = 300;
            LogWriter.writeD("Set delay %dms for delete EMV data: %04X", delay, cmdItem.getArgumentCode());
            if(delay>0){
            	long l = delay;
            	try {
            		Thread.sleep(l);
            	} catch (Throwable e){
            		
            	}
            		
            }
        }
        
        return true;
    }

    protected int getResponseCode(byte[] respData) throws MPosControllerException {

        // Код результата находится в последних двух байтах ответа
        if (respData.length < 2) {
            throw new MPosControllerException("Ошибка получения кода результата");
        }

        // Беззнаковое определение кода ошибки
        return 256 * (respData[respData.length-2] & 0xFF) + (respData[respData.length-1] & 0xFF);
    }

    protected boolean isFallbackCode(int responseCode) {
    	return (responseCode >= 0x7101 &&
                    responseCode <= 0x7103) ||
                (responseCode == 0x7100 && isElementExists(131) && getElement(131).compareToIgnoreCase("Vi218_1.5.6")<=0);

    }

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

        String userMessage;
        if (cmdItem.getCommandCode() == 0x7E10 &&
                cmdItem.getCommandParam() == 0) {
            userMessage =  "Получение состояния устройства";
        } else if (cmdItem.getCommandCode() == 0x7E10 &&
                cmdItem.getCommandParam() == 1) {
            userMessage =  "Получение информации об устройстве";
        } else if (cmdItem.getCommandCode() == 0x8011 )
        {
            userMessage =  "Запись данных в устройство";
        } else if (cmdItem.getCommandCode() == 0x8012) {
            userMessage =  "Авторизация устройства";
        } else if (cmdItem.getCommandCode() == 0x8013) {
            userMessage =  "Внешняя авторизация устройства";
        } else if (cmdItem.getCommandCode() == 0x8014) {
            userMessage =  "Получение данных от устройства";
        } else if (cmdItem.getCommandCode() == 0x8015 &&
                cmdItem.getCommandParam() == 0) {
            userMessage =  "Обновление ключей устройства";
        } else if (cmdItem.getCommandCode() == 0x8015 &&
                (cmdItem.getCommandParam() == 1       ||
                        cmdItem.getCommandParam() == 3     ||
                        cmdItem.getCommandParam() == 4)) {
            userMessage =  "Обновление рабочих ключей устройства";
        } else if (cmdItem.getCommandCode() == 0x8016) {
            userMessage =  "Генерация ключей устройства";
        } else if (cmdItem.getCommandCode() == 0x8017) {
            userMessage =  "Экспорт открытого ключа устройства";
        } else if (cmdItem.getCommandCode() == 0x8018) {   // Получение PIN кода
        	userMessage =  "Введите ПИН-код";
        } else if (cmdItem.getCommandCode() == 0x8021) {
        	userMessage =  "Чтение магнитной полосы карточки";
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                (cmdItem.getCommandParam() == 0x21    ||
                        cmdItem.getCommandParam() == 0x22)) {
            userMessage =  "Обновление EMV конфигурации приложений";
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                cmdItem.getCommandParam() == 0x11) {
            // The progress is shown as position 768 + 1 out of the count. The index is read with
            // default 0, so "1/n" is shown before any record has been handled.
            userMessage =  "Обновление EMV конфигурации приложений " +
                    (ConvertUtils.parseInt(m_sessionParams.get(768), 0)+1) + "/" +
                    m_sessionParams.get(256);
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                cmdItem.getCommandParam() == 0x24) {
            userMessage =  "Получение EMV конфигурации приложений " +
                    (ConvertUtils.parseInt(m_sessionParams.get(768), 0)+1) + "/" +
                    m_sessionParams.get(256);
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                cmdItem.getCommandParam() == 0x0702) {
            userMessage =  "Обновление общей EMV конфигурации";
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                cmdItem.getCommandParam() == 0x0703) {
            userMessage =  "Получение EMV конфигурации";
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                (cmdItem.getCommandParam() == 0x0121 ||
                        cmdItem.getCommandParam() == 0x0122)) {
            userMessage =  "Обновление EMV открытых ключей";
        } else if (cmdItem.getCommandCode() == 0x7E44 &&
                cmdItem.getCommandParam() == 0x0111) {
            userMessage =  "Обновление EMV открытых ключей " +
                    (ConvertUtils.parseInt(m_sessionParams.get(768), 0)+1) + "/" +
                    m_sessionParams.get(512);
        } else if ((cmdItem.getCommandCode() == 0x7E41 || cmdItem.getCommandCode() == 0x7E43) && (
                cmdItem.getCommandParam() == 0xC700        ||
                		cmdItem.getCommandParam() == 0xC600    ||
                		cmdItem.getCommandParam() == 0xC300)) {
            	userMessage =  "Вставьте карточку";
        } else if ((cmdItem.getCommandCode() == 0x7E41 || cmdItem.getCommandCode() == 0x7E43) &&
                cmdItem.getCommandParam() == 0xC100) {
            userMessage =  "Проведите карточку полосой";
        } else if ((cmdItem.getCommandCode() == 0x7E41 || cmdItem.getCommandCode() == 0x7E43) &&
                cmdItem.getCommandParam() == 0xC200) {
            userMessage =  "Вставьте карточку чипом";
        } else if ((cmdItem.getCommandCode() == 0x7E41 || cmdItem.getCommandCode() == 0x7E43) &&
                cmdItem.getCommandParam() == 0xC400) {
            userMessage =  "Приложите карточку к считывателю";
        } else if (cmdItem.getCommandCode() == 0x7E41 || cmdItem.getCommandCode() == 0x7E43 ||
                cmdItem.getCommandCode() == 0x7E46) {
            userMessage =  "Взаимодействие с EMV карточкой";
        } else if (cmdItem.getCommandCode() == 0x7E45) {
            userMessage =  "Получение данных EMV карточки";
        } else if (cmdItem.getCommandCode() == 0x80E0) {
            userMessage =  "Импорт публичного ключа";
        } else if (cmdItem.getCommandCode() == 0x80F0) {
            userMessage =  "Полная очистка данных устройства";
        } else if (cmdItem.getCommandCode() == 0xFFFE) {
            // The percentage is based on the bytes already queued, for example 1000 of 4000 gives
            // " 25.00%".
            userMessage =  "Обновление прошивки устройства" + String.format(" %.2f%%", m_firmwareOffset * 100.0 / m_firmwareContent.length);
        } else {
            userMessage =  "Выполнение операции с устройством";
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
        try {
            KeyPair kp = RSACoder.generateKeys(2048);
            TagStore ts = new TagStore();
            ts.setValue(FW_TAG_PUBKEY, ConvertUtils.byteArrayToHex(kp.getPublic().getEncoded()));
            ts.setValue(FW_TAG_PRIVKEY, ConvertUtils.byteArrayToHex(kp.getPrivate().getEncoded()));
            // Both key halves are kept in the dataset as TLV under DF31/DF32, and only the public
            // part is returned. setFirmwareUpdateScript needs this call to have been made first.
            super.m_firmwareScriptDataset = ts.getTagList(FW_TAG_PUBKEY+FW_TAG_PRIVKEY);
            return ConvertUtils.hexToByteArray(ts.getTagList(FW_TAG_PUBKEY));
        } catch(Throwable cause) {
            throw new MPosControllerException("Failed create firmware script dataset. "+cause.getMessage());
        }
    }

    @Override
    public void setFirmwareUpdateScript(String version, byte[] updateScript) throws MPosControllerException {
        try {
            TagStore ts = new TagStore();
            ts.parseTagList(super.m_firmwareScriptDataset);
            PrivateKey privk = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(ConvertUtils.hexToByteArray(ts.getValue(FW_TAG_PRIVKEY))));
            // The script is decrypted with the stored private key. Only DF33 items in the plain
            // text become batch commands.
            byte[] commands = RSACoder.decode(privk, updateScript);
            createCommandList(commands);
        } catch(Throwable cause) {
            throw new MPosControllerException("Failed set firmware update script. "+cause.getMessage());
        }
    }

    private void createCommandList(String commands) throws MPosControllerException {
        // CR characters are stripped so that both CRLF and LF line endings work. Blank lines are
        // skipped.
        String[] ca = commands.replace("\r","").split("\n");
        for(int i = 0; i < ca.length; i++){
            if(ca[i].length() > 0)
            m_batchCommands.add(ConvertUtils.hexToByteArray(ca[i]));
        }
    }

    private void createCommandList(byte[] tags) throws MPosControllerException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(tags);
            while(bais.available()>0){
                TLVItem tlvi = TLVParser.readTLVItem(bais);
                // Items with any other tag are read and ignored.
                if (ConvertUtils.byteArrayToHex(tlvi.getId()).equalsIgnoreCase(FW_TAG_COMMAND))
                    m_batchCommands.add(tlvi.getValue());
            }
        } catch(Throwable cause) {
            throw new MPosControllerException("Failed create command list by tags script. "+cause.getMessage());
        }
    }
}
