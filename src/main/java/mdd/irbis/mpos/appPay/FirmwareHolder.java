/*
 * Plain data holder describing one firmware file, its hash data and the scripts tied to it; every
 * field is a public mutable string that callers fill in.
 */
package mdd.irbis.mpos.appPay;

/**
 * Структура для хранения информации о прошивке
 */
public class FirmwareHolder {
    
    public String fileName;
    public String fileType;
    public String version;
    public String compression;
    public String fileContent;
    public String hashSpec;
    public String hashDataContent;
    public String readScript;
    public String updateScriptType;
    public String updateScriptExecPoint;
    public String updateScriptContent;
    public String execScriptName;
    
    /**
     * Every field starts as an empty string rather than null, so a field that is never set reads
     * as empty.
     */
    public FirmwareHolder() {
        
        fileName = "";
        fileType = "";
        version = "";
        compression = "";
        fileContent = "";
        hashSpec = "";
        hashDataContent = "";
        readScript = "";
        updateScriptType = "";
        updateScriptExecPoint = "";
        updateScriptContent = "";
        execScriptName = "";
    }
}
