package prireto.samsung.galaxy.siii;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
