/*
 * Builds an outgoing XML string with an XmlSerializer that writes into a StringWriter. newDocument
 * starts a fresh document and opens the root, main and submain elements, with an optional ProtoVer
 * element placed under the root. The caller then adds content with openTag, closeTag and
 * setTagValue, and getDocument closes the three wrapper elements and returns the text. Any element
 * opened with openTag must be closed before getDocument, which closes only the wrappers. The
 * static date helpers format values for such elements.
 */
package mdd.irbis.libs.droid.utils;

import android.util.Xml;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class XmlInParser {

    private final String CODE_PAGE = "UTF-8";

    private XmlSerializer m_xmlSerializer = null;
    private StringWriter m_xmlWriter = null;

    private String m_rootTag = null;
    private String m_mainTag = null;
    private String m_submainTag = null;
    private String m_protoVer = null;

    public XmlInParser() {

        super();
    }

    public static String getXmlDate(Date date){

        return getXmlDateTimeString(date, "yyyy-MM-dd");
    }

    public static String getXmlDateTime(Date date){

        return getXmlDateTimeString(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * A null date formats the current time; SimpleDateFormat uses the default locale and time
     * zone, so results follow the device settings.
     */
    private static String getXmlDateTimeString(Date date, String pattern){

        if(date == null)
            date = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(date);
    }

    /**
     * Does nothing before newDocument has run; openTag behaves the same way.
     */
    public void closeTag(String tag) throws Exception {

        if(m_xmlSerializer != null)
            m_xmlSerializer.endTag("", tag);
    }

    public String getDocument() throws Exception {

        if((m_xmlSerializer == null) || (m_xmlWriter == null))
            throw new Exception("Xml document was not properly initialized");

        // Closes the wrappers in the reverse of the order in which newDocument opened them.
        m_xmlSerializer.endTag("", m_submainTag);
        m_xmlSerializer.endTag("", m_mainTag);
        m_xmlSerializer.endTag("", m_rootTag);

        m_xmlSerializer.endDocument();

        return m_xmlWriter.toString();
    }

    @Deprecated
    public void newDocument(String mainTag, String submainTag) throws Exception {

        newDocument("MCA", mainTag, submainTag);
    }

    public void newDocument(String rootTag, String mainTag, String submainTag) throws Exception {

        m_xmlSerializer = Xml.newSerializer();
        // Turns on indented output through the standard XmlPull feature name.
        m_xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        m_xmlWriter = new StringWriter();
        m_xmlSerializer.setOutput(m_xmlWriter);

        m_rootTag = rootTag;
        m_mainTag = mainTag;
        m_submainTag = submainTag;
//      Открываем корневой тег m_rootTag, затем теги
//      m_mainTag и m_submainTag

        m_xmlSerializer.startDocument(CODE_PAGE, true);

        m_xmlSerializer.startTag("", m_rootTag);

//      Добавл. версия протокола, если она задана

        if(m_protoVer != null && m_protoVer.length() != 0)

            setTagValue("ProtoVer", m_protoVer);

        m_xmlSerializer.startTag("", m_mainTag);
        m_xmlSerializer.startTag("", m_submainTag);
    }

    public void openTag(String tag) throws Exception {

        if(m_xmlSerializer != null)
            m_xmlSerializer.startTag("", tag);
    }

    public void setProtoVer(String protoVer){

        m_protoVer = protoVer;
    }

    public void setTagValue(String tag, String tagValue) throws Exception {

        // Null or empty values write no element at all, so absent fields are left out rather than
        // written empty.
        if((m_xmlSerializer != null) && (tagValue != null) && (tagValue.length() > 0)){

            m_xmlSerializer.startTag("", tag);
            m_xmlSerializer.text(tagValue);
            m_xmlSerializer.endTag("", tag);
        }
    }

    public void setTagValue(String tag, String tagValue, String def_value) throws Exception {

        // Falls back to def_value for null or empty input; a null or empty def_value still writes
        // nothing.
        if((tagValue == null) || (tagValue.length() <= 0))
            tagValue = def_value;

        setTagValue(tag, tagValue);
    }
}
