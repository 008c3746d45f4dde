// Stand-in for Flutter's BinaryMessenger: keeps each channel's handler and lets the Dart side's stand-in
// send a method call on a channel, as Flutter would deliver it, with the reply going to the given result.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Plays the Dart side: a call that no handler takes, or whose handler throws, gets an error reply. */
    public void fromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.error("unhandled", "no handler on " + channel, null);
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (Exception e) {
            reply.error("error", e.getMessage(), null);
        }
    }
}
