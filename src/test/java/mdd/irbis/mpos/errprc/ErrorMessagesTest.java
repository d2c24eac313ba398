/*
 * Checks that ErrorMessages picks a text by module and code, with a fallback text per module for
 * unknown codes (40 under message processing, -10 under communication) and a general text for an
 * unknown module. It also checks that IrbisException.throwException keeps the classification of a
 * wrapped IrbisException, but takes the given module, code and detail for any other cause.
 */
package mdd.irbis.mpos.errprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ErrorMessagesTest {

    @Test
    public void textsFollowModuleAndCode() {
        assertEquals("Выполнено успешно", ErrorMessages.getErrorText(ErrorConst.TYPE_COMM, ErrorConst.MCA_SUCCESS));
        assertEquals("Нет ответа от устройства чтения карты",
                ErrorMessages.getErrorText(ErrorConst.TYPE_HWARE, ErrorConst.ERR_HWARE_NORESP));
        assertEquals("Ошибка идентификатора ответа сервера",
                ErrorMessages.getErrorText(ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_FAIL_ID));
        assertEquals("Неизвестная ошибка обработки данных от сервера",
                ErrorMessages.getErrorText(ErrorConst.TYPE_MSGPRC, 40));
        assertEquals("Неизвестная ошибка модуля коммуникации", ErrorMessages.getErrorText(ErrorConst.TYPE_COMM, -10));
        assertEquals("Неизвестная ошибка", ErrorMessages.getErrorText(ErrorConst.TYPE_UNKNOWN, 1));
    }

    @Test
    public void irbisExceptionKeepsTheFirstClassification() {
        try {
            try {
                IrbisException.throwException("Config not ready", ErrorConst.TYPE_CONFIG, ErrorConst.ERR_CONFIG_NOT_READY);
            } catch (IrbisException inner) {
                // The outer classification and detail 4 must be dropped: the inner exception's
                // config module, code and ERR_DETAIL_NONE survive.
                IrbisException.throwException(inner, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_PARSE, 4);
            }
            fail("thrown");
        } catch (IrbisException e) {
            assertEquals(ErrorConst.TYPE_CONFIG, e.getErrorModule());
            assertEquals(ErrorConst.ERR_CONFIG_NOT_READY, e.getErrorCode());
            assertEquals(ErrorConst.ERR_DETAIL_NONE, e.getErrorDetail());
        }
        try {
            // A foreign cause keeps its own message, "bad", while taking the code and detail given
            // here.
            IrbisException.throwException(new IllegalStateException("bad"), ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_PARSE, 4);
            fail("thrown");
        } catch (IrbisException e) {
            assertEquals("bad", e.getMessage());
            assertEquals(ErrorConst.ERR_MSGPRC_PARSE, e.getErrorCode());
            assertEquals(4, e.getErrorDetail());
        }
    }
}
