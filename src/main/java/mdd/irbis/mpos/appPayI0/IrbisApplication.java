package mdd.irbis.mpos.appPayI0;

import android.app.Application;
import android.content.Context;

/**
 * The application object; keeps the application context for code that has no activity at hand.
 */
public class IrbisApplication extends Application {

    private static Context m_appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until the application's onCreate runs.
        m_appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return m_appContext;
    }
}
