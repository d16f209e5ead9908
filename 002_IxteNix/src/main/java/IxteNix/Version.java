package IxteNix;

/**
 * A version such as "2.1.57" (VERSION.BUILD), compared part by part as numbers.
 */
public class Version implements Comparable<Version> {

    private final String[] parts;

    public Version(String version) {
        parts = version.split("\\.");
    }

    private long part(int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** -1 when this version is older than other, 0 when equal, 1 when newer. */
    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int c = Long.compare(part(i), other.part(i));
            if (c != 0) return c < 0 ? -1 : 1;
        }
        return 0;
    }
}
