// Stand-in for Flutter's engine (not available here): the Dart end of the platform channels.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives each call the platform invokes on {@code channel}; {@code reply} is null without a callback. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Receives the platform's handler for {@code channel}; null clears it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
