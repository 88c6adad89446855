// Stand-in for the app framework's math helper.
package unnamed;

public final class MathUtils {
    private MathUtils() { }

    /** Returns value, at most max. */
    public static int clamp(final int value, final int max) {
        return Math.min(value, max);
    }
}
