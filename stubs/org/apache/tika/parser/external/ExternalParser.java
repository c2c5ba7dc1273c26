package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the one Tika member called here, which the served library lacks. */
public class ExternalParser {
    /** Drains a process stream and closes it, so that the process cannot block on it. */
    public static void ignoreStream(InputStream stream) {
        byte[] buffer = new byte[8192];
        try (InputStream in = stream) {
            while (in.read(buffer) != -1) {
                // discard
            }
        } catch (IOException ignored) {
        }
    }
}
