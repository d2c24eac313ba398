/*
 * Adds nothing beyond UsbException: each constructor forwards message and cause untouched. The
 * class matters only as a distinct checked type that callers can catch separately from the other
 * USB failures.
 */
package mdd.irbis.libs.droid.usb.exception;

//---------------------------------------------------------------------------------------------------

public class UsbDeviceNotFoundException extends UsbException {

    private static final long serialVersionUID = 8006193419317629265L;

    public UsbDeviceNotFoundException() {
        super();
    }

    public UsbDeviceNotFoundException(String aMessage) {
        super(aMessage);
    }

    public UsbDeviceNotFoundException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public UsbDeviceNotFoundException(Throwable aThrowable) {
        super(aThrowable);
    }
}
