package io.flutter.view;

/** Stand-in for an accessibility string attribute of the engine: a span from start to end. */
public class StringAttribute {
    public enum Type { SPELLOUT, LOCALE }

    public int start;
    public int end;
    public Type type;
}
