/*
 * Defines the command strings passed to ControlMPos.executeCommand and the integer attributes that
 * pick a mode for each command. executeCommand stores the string under ID_ELEMENT_CURRENT_COMMAND
 * and hands the string and attribute to createCommandQueue. Attribute groups reuse the same small
 * numbers, so a value has meaning only together with its command.
 */
package mdd.irbis.libs.mpos.controllers;

public class IdCommand {

    /**
     * Идентификаторы команд и атрибутов команд
     */
	public static final String ID_COMMAND_PROCESS_CARD  	= "ProcessCard";
	public static final String ID_COMMAND_COMPLETE_EMV 		= "CompleteEMV";
	public static final String ID_COMMAND_GET_EMV_CONFIG    = "GetEMVConfig";
	public static final String ID_COMMAND_SET_EMV_CONFIG 	= "SetEMVConfig";
	public static final String ID_COMMAND_IMPORT_PUBLIC 	= "ImportPublic";
	public static final String ID_COMMAND_UPDATE_FIRMWARE   = "UpdateFirmware";
	public static final String ID_COMMAND_UPDATE_KEYS 	    = "UpdateKeys";
	public static final String ID_COMMAND_WRITE_INFO 	    = "WriteInfo";
	public static final String ID_COMMAND_EXTERN_AUTH 	    = "ExternAuth";
	public static final String ID_COMMAND_GET_INFO 	     	= "GetInfo";
	public static final String ID_COMMAND_DISPLAY_TEXT 	 	= "DisplayText";
	public static final String ID_COMMAND_ENTER_PIN 	 	= "EnterPIN";
	public static final String ID_COMMAND_CUSTOM_COMMAND 	= "CustomCommand";
	public static final String ID_COMMAND_FORMAT_DEVICE 	= "FormatDevice";

	public static final String ID_COMMAND_CUSTOM_BATCH 		= "CustomBatch";

	/**
	 * The single-argument executeCommand passes attribute 0, which is this value and also
	 * ID_ATTR_DEFAULT, ID_ATTR_GETINFO_DEFAULT, ID_ATTR_EMVLOAD_DEFAULT or ID_ATTR_INJECT_ALL,
	 * depending on which command reads it.
	 */
	public static final int ID_ATTR_READ_ANY = 0;
	
	public static final int ID_ATTR_READ_ONLY_MAG       = 1;
	public static final int ID_ATTR_READ_ONLY_CONTACT   = 2;
	public static final int ID_ATTR_READ_ONLY_CLESS     = 3;
	public static final int ID_ATTR_READ_ONLY_CHIP      = 4;
	public static final int ID_ATTR_READ_ANY_NO_CLESS   = 5;	

	public static final int ID_ATTR_DEFAULT				= 0;
	public static final int ID_ATTR_GETINFO_DEFAULT 	= 0;
	public static final int ID_ATTR_GETINFO_MAKE_AUTH 	= 1;
	/**
	 * Equal to ID_ATTR_GETINFO_MAKE_AUTH; both are 1 but apply to different commands.
	 */
	public static final int ID_ATTR_CUST_BATCH_AUTH 	= 1;

	public static final int ID_ATTR_EMVLOAD_DEFAULT = 0;
	public static final int ID_ATTR_EMVLOAD_MAKE_AUTH = 1;
	public static final int ID_ATTR_EMVCONG_GETAID = 16;
	
	public static final int ID_ATTR_INJECT_ALL = 0;					
	public static final int ID_ATTR_INJECT_ONLY_MK = 1;
	public static final int ID_ATTR_INJECT_ONLY_PIN = 2;
	public static final int ID_ATTR_INJECT_ONLY_TRACK = 3;
	public static final int ID_ATTR_INJECT_ONLY_EMV = 4;
	
}
