package mdd.irbis.libs.droid.utils;

public class ThreadUtils {

    public static void setThreadExceptionHandlerToLog(){

        // Replaces the process-wide default handler. The new handler only logs, and no previous
        // handler is called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                LogUtils.LogStringE("Alert. uncaughtException...");
                LogUtils.LogException(throwable);
            }
        });
    }
}
