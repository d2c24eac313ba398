/*
 * Declares an empty class with a no-argument constructor and no fields or methods.
 */
package mdd.irbis.libs.mpos.comms;

public class CommVendorViPos {
	public CommVendorViPos() {	
	}
}
