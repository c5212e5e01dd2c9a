// A stand-in for Flutter's embedding, which no reachable registry serves: only the members that
// the plug-in and its example call. The Flutter engine, the plug-in's host, is not rebuilt here.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Keeps each channel's handler by the channel's name. */
public class BinaryMessenger {
    /**
     * An interface in Flutter; here handlers sit in one map.
     */
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
