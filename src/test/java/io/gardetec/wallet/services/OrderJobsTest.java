/*
 * Drives BackgroundService and its overlay against a local OrderServer. START_BG_SERVICE starts
 * the service, and Device.await runs it until its socket.io connection logs and upgrades. The
 * server then emits newOrder or orderCancel to address 0xab, and the tests check the overlay's
 * texts, the HTTP requests its buttons post, the activities started and the volume. Each test gets
 * its own server and activity from startApp, and stopServer destroys the running services before
 * closing the server.
 */
package io.gardetec.wallet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import io.gardetec.wallet.MainActivity;
import io.gardetec.wallet.R;

import java.time.Duration;
import java.util.List;

import orderserver.OrderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The order jobs: BackgroundService's connection to the order server, and the overlay it opens. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * The single quotes are turned into double quotes by emit. The overlay texts the tests expect
     * are derived from these values.
     */
    static final String ORDER = "{'sellerOrderId':'s1','sellerRate':'85.5','buyerInfo':[{'user_profile_pic':'/buyer.png',"
            + "'user_first_name':'Asha','user_last_name':'Rao','contract_id':'42'}],"
            + "'orderDetails':{'id':'b7','buyer_address':'0xbuyer','buy_amount':'2500000000000000000'}}";
    final Application app = RuntimeEnvironment.getApplication();
    OrderServer server;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = new OrderServer();
        Device.setUp(server);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        Device.running.values().forEach(service -> service.destroy());
        server.close();
    }

    void startService() throws Exception {
        assertEquals(true, Device.call(activity, "START_BG_SERVICE", "{\"address\":\"0xab\",\"userId\":\"7\"}"));
        // The queued service runs only inside Device.await, so the socket connects during this
        // wait and not at the call.
        assertTrue(Device.await(() -> Device.logged("BACKGROUND_SERVICE", "Socket Connected")));
    }

    void emit(String event, String json) throws Exception {
        // Exactly one client must get the event; a second live socket for 0xab would make the
        // count 2.
        assertEquals(1, server.emit("0xab", event, json.replace('\'', '"')));
    }

    /** Whether the service's socket has logged its connection and moved from polling to websocket. */
    boolean connected() {
        // Both must hold: the log, and every 0xab client on websocket as OrderServer.upgraded
        // reports.
        return Device.logged("BACKGROUND_SERVICE", "Socket Connected") && server.upgraded("0xab");
    }

    TextView text(int id) {
        return Device.overlay().findViewById(id);
    }

    void openOverlay() throws Exception {
        startService();
        emit("newOrder", ORDER);
        assertTrue(Device.await(() -> Device.overlay() != null));
    }

    @Test
    public void startBgServiceRunsTheServiceInTheForegroundConnectedWithTheAddress() throws Exception {
        assertEquals(true, Device.call(activity, "START_BG_SERVICE", "{\"address\":\"0xab\",\"userId\":\"7\"}"));
        // The intent is peeked, not taken, so runServices inside the next await still finds and
        // starts it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("0xab", started.getStringExtra("address"));
        assertEquals("7", started.getStringExtra("userId"));

        assertTrue(Device.await(this::connected));
        assertEquals(101, shadowOf(Device.service(BackgroundService.class)).getLastForegroundNotificationId());

        // Started again: the first socket closes. A restart after a kill gets the intent again, not null.
        ShadowLog.clear();
        // Called directly with startId 2, bypassing runServices, so the running instance gets the
        // same intent a second time.
        assertEquals(Service.START_REDELIVER_INTENT, Device.service(BackgroundService.class).onStartCommand(started, 0, 2));
        // Two connections and one disconnection show that the old socket closed and a new one
        // opened, and connected() checks the new one.
        assertTrue(Device.await(() -> server.connections.size() == 2 && server.disconnections.size() == 1 && connected()));
        // Disconnected by the server: the socket connects again and still gets orders.
        ShadowLog.clear();
        server.disconnect("0xab");
        assertTrue(Device.await(() -> server.disconnections.size() == 2 && connected()));
        emit("newOrder", ORDER);
        assertTrue(Device.await(() -> Device.overlay() != null));
    }

    @Test
    public void stopBgServiceStopsTheServiceAndItsSocketDisconnects() throws Exception {
        startService();
        Device.call(activity, "STOP_BG_SERVICE", null);
        assertTrue(Device.await(() -> Device.service(BackgroundService.class) == null && server.disconnections.contains("0xab")));
        int connections = server.connections.size();
        // A real 3 s pass, during which the connection count must stay the same.
        Thread.sleep(3000);
        assertEquals("no new connection once stopped", connections, server.connections.size());
    }

    @Test
    public void newOrderOpensTheOverlayWithTheOrder() throws Exception {
        openOverlay();
        assertEquals("Asha Rao", text(R.id.tv_name).getText().toString());
        assertEquals("ID: (42)", text(R.id.tv_id).getText().toString());
        // The expected texts fit 2500000000000000000 scaled down by 10^18, which gives 2.50, and
        // that amount times the rate: 2.5 × 85.5 = 213.75.
        assertEquals("2.50 MATIC", text(R.id.tv_crypto_amt).getText().toString());
        assertEquals("₹213.75", text(R.id.tv_receive_amt).getText().toString());
        assertEquals("₹85.50", text(R.id.tv_price).getText().toString());
        // The overlay fetches the profile picture path from the server, which serves it from its
        // files directory.
        assertTrue(Device.await(() -> server.requests.contains("GET /buyer.png")));
    }

    @Test
    public void newOrderBranches() throws Exception {
        startService();
        // No profile picture: the generated avatar, fetched by the overlay (which is not run here).
        emit("newOrder", ORDER.replace("'/buyer.png'", "null"));
        // idleUntil doesn't run services, so the started intent stays queued and its obj extra can
        // be read.
        assertTrue(Device.idleUntil(() -> shadowOf(app).peekNextStartedService() != null));
        JSONObject shown = new JSONObject(shadowOf(app).getNextStartedService().getStringExtra("obj"));
        // With no picture, img_url is built from buyer_address.
        assertEquals("https://avatars.dicebear.com/api/micah/0xbuyer.png", shown.getString("img_url"));

        // A field missing: the error is logged and no overlay opens.
        emit("newOrder", ORDER.replace("'user_last_name':'Rao',", ""));
        assertTrue(Device.idleUntil(() -> Device.logged("BACKGROUND_SERVICE", "New order error")));
        // Nothing is queued here, because the failed order started no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // The app in front: no overlay.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // The log is cleared so the wait below matches only this cancel's log.
        ShadowLog.clear();
        emit("newOrder", ORDER);
        // The cancel follows the order on the same socket, and the test waits for the cancel's log
        // before it checks that no start came.
        emit("orderCancel", "{}");
        assertTrue(Device.idleUntil(() -> Device.logged("BACKGROUND_SERVICE", "Socket Data Received hideOverlay")));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void orderCancelClosesTheOverlay() throws Exception {
        openOverlay();
        emit("orderCancel", "{'sellerOrderId':'s1'}");
        assertTrue(Device.await(() -> Device.service(FloatingOverlay.class) == null && Device.overlay() == null));
    }

    @Test
    public void acceptPostsTheOrderThenOpensTheApp() throws Exception {
        openOverlay();
        text(R.id.tv_accept).performClick();
        assertTrue(Device.await(() -> Device.service(FloatingOverlay.class) == null));
        // The body pairs orderDetails.id b7 with sellerOrderId s1.
        assertTrue(server.requests.contains("POST /acceptOrder {\"buyerOrderID\":\"b7\",\"sellerOrderID\":\"s1\"}"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelPostsTheOrderThenClosesWithoutOpeningTheApp() throws Exception {
        openOverlay();
        text(R.id.tv_cancel).performClick();
        assertTrue(Device.await(() -> Device.service(FloatingOverlay.class) == null));
        // The cancel spells the key buyerOrderId and adds the userId 7 given to START_BG_SERVICE.
        // The server's handler reads either spelling.
        assertTrue(server.requests.contains("POST /cancelBuyerOrderRequestBySeller "
                + "{\"buyerOrderId\":\"b7\",\"sellerUserID\":\"7\",\"sellerOrderID\":\"s1\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void countdownClosesTheOverlayAfterAMinuteAndPutsTheVolumeBack() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set below the maximum, so both the raise on a new order and the restore
        // show.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        openOverlay();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("00:29", text(R.id.tv_timer).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The second 30 s of looper time end the minute, and await then lets the service stop and
        // its window go.
        assertTrue(Device.await(() -> Device.service(FloatingOverlay.class) == null && Device.overlay() == null));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
