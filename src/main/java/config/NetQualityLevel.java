package config;

/**
 * Network-quality levels: 1 good, 2 fair, 3 unknown, 4 good delay but unstable, 5 offline.
 */
public class NetQualityLevel {

    private static final String[] TEXTS = {"good", "fair", "unknown", "unstable", "offline"};

    public static String toText(int level) {
        // Levels outside 1..5, such as 0 or 6, read as "unknown"; level 1 is index 0.
        return level >= 1 && level <= TEXTS.length ? TEXTS[level - 1] : TEXTS[2];
    }
}
