package jp.dradania.ht.osupdateservice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
