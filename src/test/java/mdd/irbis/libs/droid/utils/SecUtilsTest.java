/*
 * Tests SecUtils.checkPassword. Two passwords pass; each refused password breaks one rule, and the
 * exact message thrown is checked: at least 8 characters; no character more than three times
 * (three of each, as in Ab1_Ab1_Ab1, is allowed); only A-Z, a-z, 0-9 and _=+-@#$!.,; at least one
 * lowercase letter, one uppercase letter and one digit; and no run of three consecutive
 * characters, ascending as in 789 or descending as in cba.
 */
package mdd.irbis.libs.droid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SecUtilsTest {

    /**
     * fail throws an AssertionError, which is not an Exception, so a password that passes escapes
     * the catch and fails the test instead of being compared as a message.
     */
    private static void refused(String password, String because) {
        try {
            SecUtils.checkPassword(password);
            fail(password + " passed");
        } catch (Exception e) {
            assertEquals(because, e.getMessage());
        }
    }

    @Test
    public void passwordRules() throws Exception {
        SecUtils.checkPassword("Mpos7Secure");
        SecUtils.checkPassword("Ab1_Ab1_Ab1");
        refused("Ab1xyq", "Длина пароля должна быть не менее 8 символов");
        refused("aXaYaZa1", "Пароль содержит более 3-х одинаковых символов");
        refused("Mpos7Secure!?", "Пароль содержит недопустимые символы (разрешены A-Z, a-z, 0-9 и _=+-@#$!.,)");
        refused("Мпос7Secure", "Пароль содержит недопустимые символы (разрешены A-Z, a-z, 0-9 и _=+-@#$!.,)");
        refused("MPOS7SECURE", "Пароль должен содержать хотя бы один латинский символ нижнего регистра");
        refused("mpos7secure", "Пароль должен содержать хотя бы один латинский символ верхнего регистра");
        refused("MposSecure", "Пароль должен содержать хотя бы одну цифру");
        refused("Mpos789Sec", "Пароль содержит 3 и более последовательных символа");
        refused("Mpos7cbaSe", "Пароль содержит 3 и более последовательных символа");
    }
}
