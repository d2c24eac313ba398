package mdd.irbis.libs.mpos.controllers;

/**
 * Базовый класс, описывающий сущность команды
 */
public class CommandItem {
	/** Идентификатор выполняемой команды */
	private int m_commandCode = 0;
	/** Идентификатор режима выполнения */
	private int m_commandParam = 0;
	/** Идентификатор текущей инструкции */
	private int m_instructionCode = 0;
	
	/** Доп. данные для текущей инструкции */
	private int m_argumentCode = 0; 

	/**
	 * Конструктор
     *
	 * @param commandCode
	 * 		идентификатор выполняемой команды
	 * @param commandParam
	 * 		идентификатор режима выполнения
	 */
	CommandItem(int commandCode, int commandParam) {
		m_commandCode = commandCode;
		m_commandParam = commandParam;

        // Инициализируем текущую инструкцию
		m_instructionCode = commandCode;
		// The current instruction starts equal to the command itself, so an item that is never
		// updated reports its command code and parameter as the instruction and argument.
		m_argumentCode = commandParam;
	}

	/**
	 * Обновление текущей инструкции
	 * @param insCode
	 * 		код инструкции
	 * @param argCode
	 * 		доп. данные для инструкции
	 */
	public void updateInstruction(int insCode, int argCode) {
		// Only the instruction pair changes; the command code and parameter stay as given to the
		// constructor.
		m_instructionCode = insCode; 
		m_argumentCode = argCode;
	}
	
	public int getCommandCode() {
		return m_commandCode;
	}
	
	public int getCommandParam() {
		return m_commandParam;
	}

	public int getInstructionCode() {
		return m_instructionCode;
	}
	
	public int getArgumentCode() {
		return m_argumentCode;
	}
}
