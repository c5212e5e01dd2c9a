// A stand-in for Flutter's embedding, which no reachable registry serves: only the members that
// the plug-in and its example call. The Flutter engine, the plug-in's host, is not rebuilt here.
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: a method name and a map of arguments. */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter, JSONObject arguments aren't read; they throw here.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
