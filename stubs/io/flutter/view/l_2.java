package io.flutter.view;

/** Stand-in for an accessibility string attribute of the engine: a span from a to b of type c. */
public class l_2 {
    public enum Type { SPELLOUT, LOCALE }

    public int a;
    public int b;
    public Type c;
}
