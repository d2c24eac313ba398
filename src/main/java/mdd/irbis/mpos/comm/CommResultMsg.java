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
        // Starts as COMM_ERR_UNKNOWN until a result is filled in.
        Code = -1;
        Bytes = null;
        XML = null;
    }
}
