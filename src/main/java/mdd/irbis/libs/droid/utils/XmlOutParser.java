/*
 * Flattens an XML string into path keys so values can be looked up without walking the tree.
 * setXmlData clears both maps, then walks the pull-parser events while keeping a slash-separated
 * chain of element names. From the second sibling on, each repeat of the same name gets an "[N]"
 * suffix. Element counts are stored under the unindexed path and text under the indexed one, and
 * the getters rebuild those same keys.
 */
package mdd.irbis.libs.droid.utils;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlOutParser {

    private HashMap<String, Integer> m_xmlGroupsMap = new HashMap<String, Integer>();
    private HashMap<String, String> m_xmlValuesMap = new HashMap<String, String>();

    /**
     * Drops the last segment together with its index suffix, e.g. "/a/b[2]" gives "/a" and "/a"
     * gives "".
     */
    private String trimTagsChain(String tagsChain){

        int idx = tagsChain.lastIndexOf("/");
        if(idx <= 0){

            return "";
        } else {

            return tagsChain.substring(0, idx);
        }
    }

    public int getGroupCount(String groupTag){

        if(m_xmlGroupsMap.containsKey(groupTag)){

            return m_xmlGroupsMap.get(groupTag).intValue();
        } else {

            return 0;
        }
    }

    public int getGroupCount(String groupTagsChain, String groupTag, int groupIdx){

        return getGroupCount(groupTagsChain + getIdxSuffix(groupIdx) + "/" + groupTag);
    }

    /**
     * Indices 0 and 1 both mean the first element, which carries no suffix; 3 gives "[3]".
     */
    public String getIdxSuffix(int idx){

        if(idx < 2){

            return "";
        } else {

            return "[" + String.valueOf(idx) + "]";
        }
    }

    public String getXmlValue(String tagsChain){

        // Missing and empty values both come back as null.
        String v = m_xmlValuesMap.get(tagsChain);
        if(v == null) {

            v = null;
        } else {

            if(v.length() <= 0)
                v = null;
        }

        return v;
    }

    public String getXmlValue(String groupTagsChain, String tag, int groupIdx){

        return getXmlValue(groupTagsChain + getIdxSuffix(groupIdx) + "/" + tag);
    }

    public void setXmlData(String xmlData) throws Exception {

        m_xmlGroupsMap.clear();
        m_xmlValuesMap.clear();

        // Tabs are stripped before parsing so that indentation does not end up in stored text.
        xmlData = xmlData.replace("\t","");

        String tagsChain = "";

        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);

        XmlPullParser xmlParser = xmlPullParserFactory.newPullParser();
        xmlParser.setInput(new StringReader(xmlData));

        int event = xmlParser.getEventType();

        while(event != XmlPullParser.END_DOCUMENT) {

            if (event == XmlPullParser.START_TAG) {

                // Trace for "<a><b>x</b><b>y</b></a>": the second b raises the count under "/a/b"
                // to 2, so its chain becomes "/a/b[2]", and getXmlValue("/a", "b", 2) then finds
                // "y".
                tagsChain = tagsChain + "/" + xmlParser.getName();

                int group_cnt = getGroupCount(tagsChain);

                group_cnt += 1;

                m_xmlGroupsMap.put(tagsChain, group_cnt);

                tagsChain = tagsChain + getIdxSuffix(group_cnt);

            } else {

                if (event == XmlPullParser.END_TAG) {

                    tagsChain = trimTagsChain(tagsChain);

                } else {

                    if (event == XmlPullParser.TEXT) {

                        // The current chain already carries any index, so the count found here is
                        // 1 or absent and the suffix is always empty; text is keyed by the chain
                        // itself, and a later TEXT event for the same element replaces it.
                        int group_cnt = getGroupCount(tagsChain);

                        m_xmlValuesMap.put(tagsChain + getIdxSuffix(group_cnt), xmlParser.getText());
                    }
                }
            }

            event = xmlParser.next();
        }
    }
}
