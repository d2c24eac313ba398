/*
 * A checked UsbException subtype with no state or behavior of its own. Its four constructors pass
 * message and cause to the parent unchanged, so it exists only as a separate type to catch.
 */
package mdd.irbis.libs.droid.usb.exception;

//---------------------------------------------------------------------------------------------------

public class UsbDetachedException extends UsbException {

    private static final long serialVersionUID = -297115884214227616L;

    public UsbDetachedException() {
        super();
    }

    public UsbDetachedException(String aMessage) {
        super(aMessage);
    }

    public UsbDetachedException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public UsbDetachedException(Throwable aThrowable) {
        super(aThrowable);
    }
}
