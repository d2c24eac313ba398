/*
 * Validates a password and throws an Exception whose message names the first rule broken;
 * returning normally means the password passed. The checks run in a fixed order: at least 8
 * characters, no character more than three times, only Latin letters, digits and the SPEC
 * characters, at least one lower-case letter, one upper-case letter and one digit, and no run of
 * three ascending or descending codes. A null pass fails on the first length call.
 */
package mdd.irbis.libs.droid.utils;

public class SecUtils {

    public static void checkPassword(String pass) throws Exception {

        final String SPEC = "_=+-@#$!.,";

        // В пароле можно использовать только буквы лат алфавита разного регистра,
        // цифры и спецсимволы вида _=+-@#$!.,

        // Perform base check //

        if(pass.length() < 8) {
            throw new Exception("Длина пароля должна быть не менее 8 символов");
        }

        // Counts every later occurrence of the character at i, not only adjacent ones; e.g.
        // "aXaYaZa1" throws because 'a' appears four times. The last index needs no pass of its
        // own, since the earlier passes already counted it.
        for(int i = 0; i < pass.length() - 1; i++){

            char ch = pass.charAt(i);
            int count_repeats = 1;

            for(int j = i + 1; j < pass.length(); j++){

                if(ch == pass.charAt(j)){

                    count_repeats++;
                }

                if(count_repeats > 3){

                    throw new Exception("Пароль содержит более 3-х одинаковых символов");
                }
            }
        }

        boolean f_Lower = false;
        boolean f_Upper = false;
        boolean f_Digit = false;

        // Any character outside A-Z, a-z, 0-9 and SPEC, such as a space or a Cyrillic letter,
        // throws here before the class flags are checked.
        for(int i = 0; i < pass.length(); i++){

            char ch = pass.charAt(i);

            if(ch >= "A".charAt(0) && ch <= "Z".charAt(0)) {

                f_Upper = true;

            } else {

                if(ch >= "a".charAt(0) && ch <= "z".charAt(0)){

                    f_Lower = true;
                } else if(ch >= "0".charAt(0) && ch <= "9".charAt(0)){

                    f_Digit = true;
                } else {

                    if(SPEC.indexOf(ch) == -1){

                        throw new Exception("Пароль содержит недопустимые символы (разрешены A-Z, a-z, 0-9 и _=+-@#$!.,)");
                    }
                }
            }
        }

        if(!f_Lower){
            throw new Exception("Пароль должен содержать хотя бы один латинский символ нижнего регистра");
        }

        if(!f_Upper){
            throw new Exception("Пароль должен содержать хотя бы один латинский символ верхнего регистра");
        }

        if(!f_Digit){
            throw new Exception("Пароль должен содержать хотя бы одну цифру");
        }

        // Compares character codes, so "abc", "123" and "CBA" are rejected; a run that starts with
        // a SPEC character, such as ",-." whose codes rise by one, is skipped.
        for(int i = 0; i < pass.length() - 2; i++){

            int ch1 = pass.charAt(i);
            int ch2 = pass.charAt(i + 1);
            int ch3 = pass.charAt(i + 2);

            if(SPEC.indexOf(ch1) == -1) {
                if ((ch1 + 1 == ch2) && (ch1 + 2 == ch3)){
                    throw new Exception("Пароль содержит 3 и более последовательных символа");
                }


                if ((ch1 - 1 == ch2) && (ch1 - 2 == ch3)) {
                    throw new Exception("Пароль содержит 3 и более последовательных символа");
                }
            }
        }
    }
}
