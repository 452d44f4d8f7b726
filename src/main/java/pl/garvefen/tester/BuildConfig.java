package pl.garvefen.tester;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.6.1-enrollment-recovery-internet-alpha";

    public static final String BUILD_TYPE = "internet";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 24;
    public static final String APPLICATION_ID = "pl.garvefen.tester";
    public static final String BACKEND_URL = "https://backend.example";

    /** Maximum patch age, in days. */
    public static final int MAX_PATCH_AGE_DAYS = 90;

    /** Hex-encoded SHA-256 fingerprint of the communicator signer. */
    public static final String COMMUNICATOR_SIGNER = "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e";

    /** Base64-encoded TLS certificate pin. */
    public static final String TLS_PINS = "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=";
}
