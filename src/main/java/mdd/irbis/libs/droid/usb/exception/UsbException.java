/*
 * Checked root of the USB exceptions. Its constructors hand message and cause straight to
 * Exception, so one catch of this type covers every subclass.
 */
package mdd.irbis.libs.droid.usb.exception;

public class UsbException extends Exception {

    private static final long serialVersionUID = -7302490652984143731L;

    public UsbException() {
        super();
    }

    public UsbException(String aMessage) {
        super(aMessage);
    }

    public UsbException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public UsbException(Throwable aThrowable) {
        super(aThrowable);
    }
}
