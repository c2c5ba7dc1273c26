package io.flutter.view;

/** Stand-in for the engine's locale string attribute: the language tag locale. */
public class LocaleStringAttribute extends StringAttribute {
    public String locale;
}
