/*
 * Keeps the application Resources reference set by initResources and looks up strings through it;
 * before that call, or when a lookup throws, getResString returns an empty string.
 */
package mdd.irbis.libs.droid.utils;

import android.content.Context;
import android.content.res.Resources;

public class ResUtils {

    private static Resources m_resources = null;

    public static synchronized String getResString(int resId){

        String res = "";

        try {

            if(m_resources != null)
                res = m_resources.getString(resId);

        } catch (Exception e) {
            LogUtils.LogException(e);
        }

        return res;
    }

    public static void initResources(Context ctx){

        m_resources = ctx.getResources();
    }
}
