/*
 * Another field-free subclass of UsbException whose constructors just pass message and cause
 * upward. Its value is solely as a type that a catch clause can single out from sibling USB
 * exceptions.
 */
package mdd.irbis.libs.droid.usb.exception;

//---------------------------------------------------------------------------------------------------

public class UsbInvalidArgumentsException extends UsbException {

    private static final long serialVersionUID = -3868279234811595968L;

    public UsbInvalidArgumentsException() {
        super();
    }

    public UsbInvalidArgumentsException(String aMessage) {
        super(aMessage);
    }

    public UsbInvalidArgumentsException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public UsbInvalidArgumentsException(Throwable aThrowable) {
        super(aThrowable);
    }
}
