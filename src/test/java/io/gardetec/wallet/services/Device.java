package io.gardetec.wallet.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.squareup.picasso.PicassoProvider;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Does for the tests and the example what Android does on a phone and Robolectric leaves out: runs the
 * services the app starts and stops, creates Picasso's provider, tells MediaPlayer the sound's length,
 * finds the overlay's view; and plays the Dart side of the app's channel.
 */
public class Device {
    /** What runServices did, for the example to print. */
    public static final List<String> events = new ArrayList<>();
    public static final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    /** Readies Picasso and MediaPlayer, and points the app's settings at the order-server stand-in. */
    public static void setUp(OrderServer server) {
        running.clear();
        events.clear();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // An hour: each time a looping sound ends, Robolectric's MediaPlayer doubles its pending events.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        if (server == null) return;
        ServiceUtil.socketUrl = server.socketUrl() + "?address=";
        ServiceUtil.imgUrl = server.httpUrl();
        ServiceUtil.acceptUrl = server.httpUrl() + "/acceptOrder";
        ServiceUtil.cancelUrl = server.httpUrl() + "/cancelBuyerOrderRequestBySeller";
    }

    /** Sends a call on the app's channel as the Dart side does: the reply ("null" for null), "error: …", or null when none came. */
    public static Object call(FlutterFragmentActivity activity, String method, Object arguments) {
        Object[] reply = {null};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().fromDart("gardetec.io.channel/overlay",
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    public void success(Object result) {
                        reply[0] = result == null ? "null" : result;
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error: " + errorMessage;
                    }
                });
        return reply[0];
    }

    /** Runs the services asked to start, destroys those asked to stop or stopped by themselves. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = running.get(intent.getComponent());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
            events.add("service started: " + intent.getComponent().getShortClassName());
        }
        List<ComponentName> stopping = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopping.add(intent.getComponent());
        running.forEach((name, service) -> {
            if (shadowOf(service.get()).isStoppedBySelf()) stopping.add(name);
        });
        for (ComponentName name : stopping) {
            if (running.containsKey(name)) {
                running.remove(name).destroy();
                events.add("service stopped: " + name.getShortClassName());
            }
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = running.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        return service == null ? null : cls.cast(service.get());
    }

    /** Lets the app's work in flight go on, running services, until the condition holds or 10 s pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(() -> {
            runServices();
            return condition.getAsBoolean();
        });
    }

    /** Lets the app's work in flight go on, without running services, until the condition holds or 10 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** Whether the app has logged a message under that tag that starts so. */
    public static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    /** The view that the app shows over other apps, or null. */
    public static View overlay() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }
}
