/*
 * Keeps a foreground service holding a socket.io connection keyed to a wallet address, and turns
 * incoming order events into a floating overlay. onCreate posts an ongoing notification and moves
 * the service to the foreground. Each onStartCommand reads the address and user id extras, drops
 * any earlier socket, connects a new one and registers the event handlers on it. A "newOrder"
 * payload is reduced to the fields FloatingOverlay reads and handed to it through startService,
 * while "orderCancel" stops that service. The overlay intent built in onStartCommand is shared by
 * showOverLay and hideOverLay.
 */
package io.gardetec.wallet.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import io.gardetec.wallet.R;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.web3j.utils.Convert;

public class BackgroundService extends Service {
    private Socket mSocket;
    private final String TAG = "BACKGROUND_SERVICE";
    Context mContext;
    private Intent mServiceIntent;

    /**
     * Id of the foreground notification posted by createNotification.
     */
    private final int SERVICE_ID = 101;

    String address = "", userId = "";


    @Override
    public void onCreate() {
        Log.d(TAG, "P2P Order Background Service " + SERVICE_ID);
        mContext = getApplicationContext();
        // The notification has to be posted here so startForeground runs as soon as the service is
        // created.
        createNotification();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built before any socket handler can fire, because showOverLay and hideOverLay both use
        // this intent.
        mServiceIntent = new Intent(BackgroundService.this, FloatingOverlay.class);
        address = intent.getStringExtra("address");
        userId = intent.getStringExtra("userId");

        Log.d(TAG, String.format("Wallet address is %s and User ID is %s", address, userId));

        // Disconnecting first means a repeated start command replaces the connection rather than
        // leaving the old one open alongside the new one.
        if (mSocket != null) mSocket.disconnect();
        connectSocket(address);

        // Handlers are attached to the socket that connectSocket just created, so they are
        // registered again after every start command.
        mSocket.on("newOrder", args -> {
            String sellerOid = "", buyerOid = "";

            if (args != null) {
                Log.d(TAG, "Socket Data Received showOverlay == " + args[0]);

                JSONObject buyerInfoJson = new JSONObject();

                try {
                    // Only the first event argument is parsed, and only the first buyerInfo entry
                    // is used.
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    sellerOid = jsonObject.getString("sellerOrderId");
                    JSONArray buyerInfoArray = jsonObject.getJSONArray("buyerInfo");
                    JSONObject buyerInfo = new JSONObject(buyerInfoArray.get(0).toString());
                    JSONObject orderDetails = jsonObject.getJSONObject("orderDetails");
                    buyerOid = orderDetails.getString("id");

                    // Fall back to a generated avatar when the buyer has no profile picture
                    String buyerImgUrl = buyerInfo.getString("user_profile_pic") != null
                            && buyerInfo.getString("user_profile_pic") != "null"
                            && buyerInfo.getString("user_profile_pic") != ""
                            && !buyerInfo.getString("user_profile_pic").equals(null)
                            && !buyerInfo.getString("user_profile_pic").equals("null")
                            && !buyerInfo.getString("user_profile_pic").equals("")
                            ? String.format("%s%s", ServiceUtil.imgUrl, buyerInfo.getString("user_profile_pic"))
                            : String.format("https://avatars.dicebear.com/api/micah/%s.png", orderDetails.getString("buyer_address"));

                    // The keys written here (img_url, first_name, last_name, id, crypto_price,
                    // crypto_amt) are the keys FloatingOverlay.overlayView reads back.
                    buyerInfoJson.put("img_url", buyerImgUrl);
                    buyerInfoJson.put("first_name", buyerInfo.getString("user_first_name"));
                    buyerInfoJson.put("last_name", buyerInfo.getString("user_last_name"));
                    buyerInfoJson.put("id", buyerInfo.getString("contract_id"));
                    buyerInfoJson.put("crypto_price", jsonObject.getString("sellerRate"));

                    // fromWei with ETHER divides the integer string by 10^18, so
                    // "1500000000000000000" becomes 1.5.
                    BigDecimal cryptoAmt = Convert.fromWei(orderDetails.getString("buy_amount"), Convert.Unit.ETHER);

                    buyerInfoJson.put("crypto_amt", cryptoAmt.doubleValue());
                } catch (JSONException e) {
                    Log.e(TAG, "New order error = " + e);
                    // A payload missing any expected field ends here, and no overlay is shown.
                    return;
                }

                // The overlay opens only when FloatingOverlay is not already running and the app
                // has no running task, so an order that arrives while either is true shows
                // nothing.
                if (!ServiceUtil.isServiceRun(FloatingOverlay.class, this) && !ServiceUtil.isAppRunning(this)){
                    showOverLay(String.valueOf(buyerInfoJson), userId, sellerOid, buyerOid);
                }
            }
        });


        mSocket.on("orderCancel", args -> {
            if (args != null) {
                Log.d(TAG, "Socket Data Received hideOverlay == " + args[0]);
                // Stopping FloatingOverlay runs its onDestroy, which stops the sound and timer and
                // removes the view.
                hideOverLay();
            }
        });

        // A restart after the system kills the service gets this intent again, not null
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectSocket(String address) {
        try {

            IO.Options options = new IO.Options();
            // forceNew gives each call its own connection, and automatic reconnection gives up
            // after 5 attempts.
            options.forceNew = true;
            options.reconnection = true;
            options.reconnectionAttempts = 5;
            options.secure = true;

            // The socket base URL ends in an address query parameter, so the wallet address is
            // appended directly as its value.
            String socketUrl = ServiceUtil.socketUrl + address;
            Log.d(TAG, "Socket Url " + socketUrl);
            mSocket = IO.socket(socketUrl, options);

            mSocket.on(Socket.EVENT_CONNECT, args -> {
                Log.d(TAG, "Socket Connected");
            });

            // socket.io reconnects by itself after a lost connection, but not after the server disconnects it
            mSocket.on(Socket.EVENT_DISCONNECT, args -> {
                if ("io server disconnect".equals(args[0])) mSocket.connect();
                Log.d(TAG, "Socket Disconnect");
            });

            mSocket.connect();

        } catch (Exception e) {
            // A failure here is only logged, and onStartCommand goes on to register handlers on
            // whatever mSocket then holds.
            Log.d(TAG, "Socket Init Exception == " + e);
        }
    }

    private void createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // empty channel id.
        String channelID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getChannelID(notificationManager) : "";
        Notification notification = new NotificationCompat.Builder(this, channelID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_bg_service_small)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle("Gardetec P2P Order")
                .setContentText("This service for remind your P2P order request..")
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Promotes the service to the foreground under SERVICE_ID, with the notification shown
        // while it runs.
        startForeground(SERVICE_ID, notification);

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String getChannelID(NotificationManager notificationManager) {
        String channelID = "GARDETEC_OVERLAY_ID";
        String channelName = "Gardetec overlay service channel id";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID,
                    channelName, NotificationManager.IMPORTANCE_HIGH);

            // The channel is constructed as high importance but lowered to none before it is
            // registered, so it is created with IMPORTANCE_NONE.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelID;
    }

    /**
     * putExtra overwrites values left by an earlier order, and startService delivers them to
     * FloatingOverlay.onStartCommand, even if the overlay is already running.
     */
    private void showOverLay(String obj, String userId, String sellerOID, String buyerOID) {
        Log.d("mServiceIntent data", obj);
        mServiceIntent.putExtra("obj", obj);
        mServiceIntent.putExtra("userId", userId);
        mServiceIntent.putExtra("sellerOID", sellerOID);
        mServiceIntent.putExtra("buyerOID", buyerOID);
        startService(mServiceIntent);
    }

    private void hideOverLay(){
        // stopService has no effect when the overlay is not running.
        stopService(mServiceIntent);
    }
}
