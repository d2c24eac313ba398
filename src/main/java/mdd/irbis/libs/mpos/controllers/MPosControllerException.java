/*
 * Checked error; the response handler clears the command queue and passes its message to
 * onCommandError.
 */
package mdd.irbis.libs.mpos.controllers;

public class MPosControllerException extends Exception {
	
	/** Сериализация */
	private static final long	serialVersionUID	= -5989884168208510594L;

	MPosControllerException(String message)	{
		super(message);
	}

}
