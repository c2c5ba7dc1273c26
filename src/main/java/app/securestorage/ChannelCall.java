/*
 * Wraps a channel call's argument map, reading the method name from its "method" entry, and pairs
 * it with a mode 0 DartEventSender that collects the outcome. The handler records success through
 * setState or failure through setError on that result, then addSuccessResponse or addErrorResponse
 * appends a describing map to the caller's list; legacy calls append nothing.
 */
package app.securestorage;

import base.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ChannelCall extends MathUtil {
    public final DartEventSender result;
    public final Map arguments;
    public final boolean legacy;

    public ChannelCall(Map map, boolean legacy) {
        super(5);
        this.result = new DartEventSender(0, false);
        this.arguments = map;
        this.legacy = legacy;
    }

    @Override
    public final boolean hasTransactionId() {
        return this.arguments.containsKey("transactionId");
    }

    public final void addErrorResponse(ArrayList arrayList) {
        if (this.legacy) {
            return;
        }
        HashMap map = new HashMap();
        HashMap map2 = new HashMap();
        // These are the fields setError fills, so code is "sqlite_error"; before any setError all
        // three entries hold null.
        map2.put("code", (String) this.result.prefsName);
        map2.put("message", (String) this.result.secretKey);
        map2.put("data", this.result.secureRandom);
        map.put("error", map2);
        arrayList.add(map);
    }

    public final void addSuccessResponse(ArrayList arrayList) {
        if (this.legacy) {
            return;
        }
        HashMap map = new HashMap();
        // Holds whatever setState stored, or null if it was never called.
        map.put("result", this.result.state);
        arrayList.add(map);
    }

    @Override
    public final Object getArgument(String str) {
        return this.arguments.get(str);
    }

    @Override
    public final String getMethod() {
        // An absent entry gives null; a non-String value throws ClassCastException.
        return (String) this.arguments.get("method");
    }

    @Override
    public final boolean isLegacy() {
        return this.legacy;
    }

    @Override
    public final OperationResult getResult() {
        return this.result;
    }
}
