package io.flutter.view;

/** Stand-in for the engine's locale string attribute: the language tag d. */
public class j_2 extends l_2 {
    public String d;
}
