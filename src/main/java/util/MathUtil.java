package util;

/** Clamping and rounding for window positions and sizes. */
public final class MathUtil {
    /** Clamps value into [min, max]; an inverted range throws. */
    public static int clampInt(int value, int min, int max) {
        // Equal bounds are allowed, and then that bound is always returned.
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : value > max ? max : value;
    }

    public static float clampFloat(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        // NaN fails both comparisons, so a NaN value comes back unchanged.
        return value < min ? min : value > max ? max : value;
    }

    /** Rounds half up; NaN cannot be rounded and throws. */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // Math.round rounds half up: 2.5 gives 3 and -2.5 gives -2. Values past int range come
        // back as its limits.
        return Math.round(value);
    }
}
