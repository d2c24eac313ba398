package mdd.irbis.libs.droid.utils;

public class ThreadUtils {

    public static void setThreadExceptionHandlerToLog(){

        // Replaces the process-wide default handler. The new handler logs, then hands on to the
        // previous one, which ends the process.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                LogUtils.LogStringE("Alert. uncaughtException...");
                LogUtils.LogException(throwable);
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }
}
