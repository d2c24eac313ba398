/*
 * Stand-in for the support library's FingerprintManagerCompat, which no registry here serves: the
 * members the app calls, handed on to the platform FingerprintManager.
 */
package android.support.v4.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public final class FingerprintManagerCompat {

    private final FingerprintManager m_manager;

    private FingerprintManagerCompat(FingerprintManager manager) {
        m_manager = manager;
    }

    public static FingerprintManagerCompat from(Context context) {
        // Unlike the support class, which gives false below API 23, this stub has no version
        // check.
        return new FingerprintManagerCompat(context.getSystemService(FingerprintManager.class));
    }

    public boolean isHardwareDetected() {
        return m_manager != null && m_manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return m_manager != null && m_manager.hasEnrolledFingerprints();
    }
}
