package enums;

/** An enum constant's position, -1 for none. */
public final class EnumOrdinals {
    public static int ordinal(Enum value) {
        // -1 never clashes with a real ordinal, which starts at 0.
        return value == null ? -1 : value.ordinal();
    }
}
