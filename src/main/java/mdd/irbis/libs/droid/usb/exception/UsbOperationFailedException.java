/*
 * Carries no data or logic of its own; the four constructors relay message and cause to
 * UsbException. Callers use it only to tell this failure apart by type in a catch clause.
 */
package mdd.irbis.libs.droid.usb.exception;

//---------------------------------------------------------------------------------------------------

public class UsbOperationFailedException extends UsbException {

    private static final long serialVersionUID = -5899416819795874672L;

    public UsbOperationFailedException() {
        super();
    }

    public UsbOperationFailedException(String aMessage) {
        super(aMessage);
    }

    public UsbOperationFailedException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public UsbOperationFailedException(Throwable aThrowable) {
        super(aThrowable);
    }
}
