package serialization;

import java.util.HashMap;

/** Serializers and parsers for keys and parameters, indexed by ParserIndex. Starts empty. */
public final class ParserRegistry {
    /**
     * Plain HashMaps, not synchronised; fill them before sharing across threads.
     */
    public final HashMap<ParserIndex, Object> keySerializers = new HashMap<>();
    public final HashMap<ParserIndex, KeyParser> keyParsers = new HashMap<>();
    public final HashMap<ParserIndex, Object> parametersSerializers = new HashMap<>();
    public final HashMap<ParserIndex, ParametersParser> parametersParsers = new HashMap<>();
}
