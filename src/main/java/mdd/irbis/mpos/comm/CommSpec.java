/*
 * Shared codes for the comm package. Negative values are error results and 0 is success; both
 * reach OnMsgExchDone through CommConfig's done handler. Positive values are message ids that
 * CommSession posts to the worker's handler.
 */
package mdd.irbis.mpos.comm;

public class CommSpec
{
    public static final int COMM_ERR_PREP_REQ =         -2;
    public static final int COMM_ERR_PREP_RESP =        -3;
    public static final int COMM_ERR_CONNECT =          -10;
    public static final int COMM_ERR_SEND_DATA =        -11;
    public static final int COMM_ERR_RECV_DATA =        -12;
    public static final int COMM_ERR_EXCHANGE =         -13;

    public static final int COMM_ERR_UNKNOWN =          -1;
    public static final int COMM_OK =                   0;

    public static final int COMM_MSG_QUIT =             1;
    public static final int COMM_MSG_STOP =             2;
    public static final int COMM_MSG_EXCHANGE =         3;
    public static final int COMM_MSG_EXCHANGE_ENCRYPTED = 4;
    public static final int COMM_MSG_EXCHANGE_SSL  =    5;

    public interface OnMsgExchDone
    {
        public void onExchangeDone(int resultCode, String XML);
    }

}
