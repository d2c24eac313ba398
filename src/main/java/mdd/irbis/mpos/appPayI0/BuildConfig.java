package mdd.irbis.mpos.appPayI0;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
