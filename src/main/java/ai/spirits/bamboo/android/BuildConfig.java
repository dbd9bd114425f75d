package ai.spirits.bamboo.android;

public final class BuildConfig {
    /** Builds for Huawei's store ask for consent on the first run and show the feedback entry. */
    public static final boolean BuildForHuaWei = com.cyralor.core.BuildConfig.BuildForHuaWei;
}
