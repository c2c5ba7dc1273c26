package text;

/** Number parsing that answers null instead of throwing. */
public final class NumberParser {
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Also covers null text, empty text and values outside long range.
            return null;
        }
    }
}
