package android.os;

/**
 * Stand-in for the device framework's SemSystemProperties: reads and writes Android's own
 * system properties.
 */
public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
