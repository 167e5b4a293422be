package fr.velsara.climats;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
