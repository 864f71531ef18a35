/*
 * Stand-in for Flutter's BinaryMessenger. Messages are passed as objects, not encoded: the Dart
 * side delivers a call on a named channel to the handler registered there and gets its reply, and
 * every invokeMethod that native code sends is recorded with its channel until the Dart side
 * takes it.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    /** A call that native code sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final String method;
        public final Object arguments;

        Sent(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<Sent> sent = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    synchronized void send(String channel, String method, Object arguments) {
        sent.add(new Sent(channel, method, arguments));
    }

    /** Delivers a call from the Dart side; false when no handler is registered on the channel. */
    public boolean deliver(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(call, reply);
        return true;
    }

    /** The calls native code sent since the last take, oldest first. */
    public synchronized List<Sent> takeSent() {
        List<Sent> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }
}
