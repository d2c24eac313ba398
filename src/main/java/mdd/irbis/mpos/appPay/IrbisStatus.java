/*
 * Holds one status result: a code, its severity class and text, lock details, a tip, cheque text
 * and a server time. The constructor and clearStatus set the same defaults of -1, empty strings
 * and STATUS_CLASS_UNKNOWN. setStatusClass parses the class from text, and isSuccessStatus treats
 * info and warning classes as success.
 */
package mdd.irbis.mpos.appPay;

//---------------------------------------------------------------------------------------------------

/**
 * Irbis library status class
 */
public class IrbisStatus
{
    //Enums
    //-----------------------------------
    public enum StatusClass
    {
        STATUS_CLASS_UNKNOWN,
        STATUS_CLASS_INFO,
        STATUS_CLASS_WARN,
        STATUS_CLASS_ERROR,
        STATUS_CLASS_MALFUNCTION,
    }
    //-----------------------------------

    public  Integer       m_statusCode;
    public  StatusClass   m_statusClass;
    public  String        m_statusText;

    public  Integer       m_lockCode;
    public  String        m_lockText;
    public  String        m_tipText;

    public  String        m_chqText;
    public  String        m_srvTime;

    //----------------------------------------------------------------------
    public IrbisStatus()
    {
        m_statusCode = -1;
        m_statusClass = StatusClass.STATUS_CLASS_UNKNOWN;
        m_statusText = "";

        m_lockCode = -1;
        m_lockText =  "";
        m_tipText  = "";

        m_chqText  = "";

        m_srvTime = "";
    }
    //----------------------------------------------------------------------
    public void clearStatus()
    {
        // Must match the constructor's defaults so that a cleared status equals a new one.
        m_statusCode = -1;
        m_statusClass = StatusClass.STATUS_CLASS_UNKNOWN;
        m_statusText = "";

        m_lockCode = -1;
        m_lockText =  "";
        m_tipText  = "";

        m_chqText  = "";

        m_srvTime  = "";
    }
    //----------------------------------------------------------------------
    public void setStatusClass(String aStatusClass)
    {
        // Reset first, so null or unrecognised text leaves STATUS_CLASS_UNKNOWN instead of the
        // previous class; the matching ignores case.
        m_statusClass = StatusClass.STATUS_CLASS_UNKNOWN;

        if (aStatusClass != null)
        {
            if (aStatusClass.equalsIgnoreCase("Info"))
                m_statusClass = StatusClass.STATUS_CLASS_INFO;

            else if (aStatusClass.equalsIgnoreCase("Warn"))
               m_statusClass = StatusClass.STATUS_CLASS_WARN;

            else if (aStatusClass.equalsIgnoreCase("Error"))
                m_statusClass = StatusClass.STATUS_CLASS_ERROR;

            else if (aStatusClass.equalsIgnoreCase("Malfunction"))
                 m_statusClass = StatusClass.STATUS_CLASS_MALFUNCTION;
        }
    }

    //----------------------------------------------------------------------
    public boolean isSuccessStatus()
    {
        // Warnings still count as success; UNKNOWN, ERROR and MALFUNCTION do not.
        return (m_statusClass == StatusClass.STATUS_CLASS_INFO  || m_statusClass == StatusClass.STATUS_CLASS_WARN);
    }
};
//---------------------------------------------------------------------------------------------------
