package de.brivavio.bogentraining;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.brivavio.bogentraining";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20000;
    public static final String VERSION_NAME = "BM-2.0.0.0";
    public static final boolean BM_PRIVATE_OWNER_EDITION = false;
    public static final String BM_INTERNAL_VERSION = "BM-A02000";
}
