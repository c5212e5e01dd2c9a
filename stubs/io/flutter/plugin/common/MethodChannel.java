// A stand-in for Flutter's embedding, which no reachable registry serves: only the members that
// the plug-in and its example call. The Flutter engine, the plug-in's host, is not rebuilt here.
package io.flutter.plugin.common;

/** A named channel between the Dart side and the plug-in. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this channel's calls; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /** Hands the call to the handler set for this channel's name, as Flutter does when Dart calls; without one, nothing answers. */
    public void invokeMethod(String method, Object arguments, Result result) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler != null) {
            // Flutter posts this to Dart and replies later; here the local handler runs inline.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
    }
}
