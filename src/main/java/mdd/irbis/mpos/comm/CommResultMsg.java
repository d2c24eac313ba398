package mdd.irbis.mpos.comm;

/**
 * Result passed from the comm thread to the done handler.
 */
public class CommResultMsg
{
    public int Code;
    public byte[] Bytes;
    public String XML;

    public CommResultMsg()
    {
        // Unknown until a result is filled in.
        Code = CommSpec.COMM_ERR_UNKNOWN;
        Bytes = null;
        XML = null;
    }
}
