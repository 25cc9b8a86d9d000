// Stand-in for Flutter's io.flutter.view.FlutterView (embedding v1): the view holding the platform
// views, the BinaryMessenger and the view registry; the Dart side drives it through the host methods.
package io.flutter.view;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the Dart side in memory. Handlers and view factories are kept by name, and callFromDart
 * passes a call straight to the channel's handler, or answers notImplemented if the channel has
 * none. Every call to Dart and every reply is appended to toDart in order. Platform views get ids
 * counting up from zero and are added as children of this view.
 */
public class FlutterView extends FrameLayout implements BinaryMessenger, PlatformViewRegistry {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> platformViews = new HashMap<>();
    private int nextViewId = 0;
    /** What reached Dart, in order: calls made to Dart and the replies to Dart's calls. */
    public final List<Message> toDart = Collections.synchronizedList(new ArrayList<>());

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        Message message = new Message(channel, method);
        message.kind = "dart";
        message.value = arguments;
        toDart.add(message);
    }

    @Override
    public void registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        factories.put(viewTypeId, factory);
    }

    /** Dart calls a method on a channel; the returned reply is filled (and added to toDart) when answered. */
    public Message callFromDart(String channel, String method, Object arguments) {
        Message reply = new Message(channel, method);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public int createPlatformView(String viewTypeId, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No view factory for " + viewTypeId);
        }
        int id = nextViewId++;
        PlatformView view = factory.create(getContext(), id, creationParams);
        platformViews.put(id, view);
        addView(view.getView());
        return id;
    }

    public PlatformView getPlatformView(int id) {
        return platformViews.get(id);
    }

    public void disposePlatformView(int id) {
        PlatformView view = platformViews.remove(id);
        removeView(view.getView());
        view.dispose();
    }

    public class Message implements MethodChannel.Result {
        public final String channel;
        public final String method;
        /** "dart" for a call made to Dart; else the reply: "success", "error" or "notImplemented" (null until answered). */
        public String kind;
        public Object value;

        Message(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        @Override
        public void success(Object result) {
            answer("success", result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Keeps only the code and message joined as "code: message" and drops the details,
            // unlike Flutter, which sends all three to Dart.
            answer("error", errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null);
        }

        private void answer(String kind, Object value) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
            this.value = value;
            toDart.add(this);
        }
    }
}
