/*
 * A checked subclass of UsbException that only forwards message and cause through its
 * constructors. It gives callers a separate type to catch, with nothing added to the parent's
 * behavior.
 */
package mdd.irbis.libs.droid.usb.exception;

//---------------------------------------------------------------------------------------------------

public class UsbPermissionException extends UsbException{

    private static final long serialVersionUID = 6073649445871567489L;

    public UsbPermissionException() {
        super();
    }

    public UsbPermissionException(String aMessage) {
        super(aMessage);
    }

    public UsbPermissionException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public UsbPermissionException(Throwable aThrowable) {
        super(aThrowable);
    }
}
