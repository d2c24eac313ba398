package mdd.irbis.mpos.appPay;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import javax.crypto.Cipher;

/**
 * Все методы для работы с отпечатками пальцев
 */
public final class FingerprintUtils {
    /**
     * These keys are shared with the stored preferences; renaming one orphans values already saved
     * on devices.
     */
    private static final String tagUSE_FINGER 		= "USE_FINGER";		// Использование сканера отпечатков пальцев
    private static final String tagLOGIN_FINGER 	= "LOGIN_FINGER";	// Использование сканера отпечатков пальцев при логине
    private static final String tagPASS_USER 		= "FINGER_PASS_USER"; // Хранение зашифрованного пин-кода

    private FingerprintUtils() {
    }

    /**
     * Проверка на наличие сканера отпечатков пальцев на устройстве
     *
     * @param context - контекст
     * @return - true - если сканер есть, false - если его нет
     */
    public static boolean checkFingerprintCompatibility(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * стостояние модуля сканирования отпечатков
     */
    public enum SensorState {
        NOT_SUPPORTED,      // сканер отсутствует или не поддерживается
        NOT_BLOCKED,        // не установлена блокировка экрана
        NO_FINGERPRINTS,    // нет зарегистрированных отпечатков
        READY               // все успешно, можно работать со сканером
    }

    /**
     * Проверка состояния сканера отпечатков
     * @param context - контекст
     * @return состояние
     */
    private static SensorState checkSensorState(Context context) {
        // The order of the checks sets which state is reported: a device with no scanner is
        // NOT_SUPPORTED whatever its lock-screen state, and a missing screen lock hides missing
        // fingerprints.
        if (checkFingerprintCompatibility(context)) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.isKeyguardSecure()) {
                return SensorState.NOT_BLOCKED;
            }
            if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
                return SensorState.NO_FINGERPRINTS;
            }
            return SensorState.READY;
        } else {
            return SensorState.NOT_SUPPORTED;
        }
    }

    /**
     * Проверка - равно ли текущее состояние сканера refState;
     * @param refState - сравниваемое состояние
     * @param context - контекст
     * @return true если совпадает
     */
    public static boolean isSensorStateAt(SensorState refState, Context context) {
        return checkSensorState(context) == refState;
    }

    /**
     * Удаление сохраненной записи
     * @param fSharedPreferences - настройки
     */
    public static void clearPin(SharedPreferences fSharedPreferences) {
        // Writes an empty string rather than removing the key; lenPin then reports 0, but getPin
        // would pass "" on to decode.
        fSharedPreferences.edit().putString(tagPASS_USER, "").commit();
    }

    /**
     * Returns 0 both when nothing was ever saved and after clearPin, which stores "" instead of
     * removing the key, so a zero length means no usable PIN.
     */
    public static int lenPin(SharedPreferences fSharedPreferences) {
        String pin_encoded = fSharedPreferences.getString(tagPASS_USER, null);
        if (pin_encoded == null)
            return 0;
        return pin_encoded.length();
    }

    /**
     * Сохраняет строку пароля, зашифровав ее предварительно,
     * при условии, что сканер отпечатков готов к использованию
     *
     * @param context контекст
     * @param passwd строка для записи
     * @return true если успешно
     */
    public static boolean savePin(Context context, SharedPreferences fSharedPreferences, String passwd) {
        // Saves nothing unless there is hardware, a secure lock screen and at least one enrolled
        // fingerprint; on false the previously stored value is left untouched.
        if (isSensorStateAt(SensorState.READY, context)) {
            String passEncoded = FingerCryptoUtils.encode(context, passwd);

            // commit() writes synchronously, so the encoded PIN is on disk before true is
            // returned.
            fSharedPreferences.edit().putString(tagPASS_USER, passEncoded).commit();
            return true;
        }
        return false;
    }

    /**
     * Метод возвращает пин-код, предварительно расшифровав его, при условии, что сканер отпечатков пальцев готов к использованию
     *
     * @param context контекст
     * @return расшифрованный пин-код или null, если сканер не готов
     */
    public static String getPin(Context context, SharedPreferences fSharedPreferences, Cipher cipher) {
        // Returns null whenever the scanner is not READY, even if an encoded PIN is stored.
        if (isSensorStateAt(SensorState.READY, context)) {
            // May be null if no PIN was saved, or "" after clearPin; the value is passed to decode
            // unchecked.
            String passEncoded = fSharedPreferences.getString(tagPASS_USER, null);


            return FingerCryptoUtils.decode(passEncoded, cipher);
        }
        return null;
    }

    /**
     * Проверка вообще на использование сканера,
     * если пользоваться можно, но не нужно - вернет false;
     *
     * @param fSharedPreferences настройки
     * @return true - использование сканера включено, false - нет.
     */
    public static boolean isUseFingerprint(SharedPreferences fSharedPreferences) {
        // Defaults to false, so the scanner stays off until setUseFingerprint(true) has been
        // called.
        return fSharedPreferences.getBoolean(tagUSE_FINGER, false);
    }

    /**
     * Установка признака использования сканером
     *
     * @param fSharedPreferences настройки
     * @param val     true - включить, false - выключить
     */
    public static void setUseFingerprint(SharedPreferences fSharedPreferences, boolean val) {
        fSharedPreferences.edit().putBoolean(tagUSE_FINGER, val).commit();
    }

    /**
     * Использовался ли при последнем логине сканер?
     *
     * @param fSharedPreferences настройки
     * @return true - последний вход был по отпечатку, false - нет.
     */
    public static boolean isLastLoginByFingerprint(SharedPreferences fSharedPreferences) {
        // Defaults to false when no login has been recorded yet.
        return fSharedPreferences.getBoolean(tagLOGIN_FINGER, false);
    }

    /**
     * Установка признака того что использовался сканер при входе в приложение
     *
     * @param fSharedPreferences настройки
     * @param val     true - включить, false - выключить
     */
    public static void setLastLoginByFingerprint(SharedPreferences fSharedPreferences, boolean val) {
        fSharedPreferences.edit().putBoolean(tagLOGIN_FINGER, val).commit();
    }
}
