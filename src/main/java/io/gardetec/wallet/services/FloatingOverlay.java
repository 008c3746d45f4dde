/*
 * Shows an incoming order as a dimmed window drawn over other apps, plays a looping alert sound
 * and closes itself after a countdown. onStartCommand must prepare the media player and audio
 * manager before overlayView, which fills the inflated view from the "obj" JSON extra and starts
 * the sound and timer. moveView must come after, because it adds that view to the window manager.
 * The accept and cancel buttons post the order ids to the server with Volley; a response that
 * parses as JSON closes the overlay, and accept also opens the app. Every close goes through
 * stopSelf, so onDestroy does the cleanup.
 */
package io.gardetec.wallet.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import io.gardetec.wallet.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingOverlay extends Service {
    private WindowManager mWindowManager;
    private View mView;
    private Context mContext;
    private static final String TAG = "OVERLAY_TAG";
    /**
     * Seconds shown by the countdown; onTick lowers it by one each second.
     */
    int startTime = 60;
    AudioManager audioManager;
    /**
     * Music stream volume saved before the alert sound starts, so stopRingtone can restore it.
     */
    int volumeLevel;
    MediaPlayer mp;
    CountDownTimer timer;
    String userId = "";

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ON Start Floating");

        // Must run before overlayView, because overlayView calls startRingtone, which uses mp and
        // audioManager.
        initMP();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mWindowManager = (WindowManager) mContext.getSystemService(WINDOW_SERVICE);
        overlayView(intent);
        moveView();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the saved volume before the player is released; stopRingtone needs a player
        // that has not been released yet.
        stopRingtone();
        mp.release();
        timer.cancel();
        // mView is only null if no start command has run, so there is no window to remove.
        if (mView != null) mWindowManager.removeView(mView);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void overlayView(Intent intent) {
        Log.d(TAG, "Intent = " + intent.getStringExtra("obj"));

        String strData = intent.getStringExtra("obj");
        userId = intent.getStringExtra("userId");

        String sellerOID = intent.getStringExtra("sellerOID");
        String buyerOID = intent.getStringExtra("buyerOID");

        String imgUrl = "", firstName = "", lastName = "";
        int id = 0;
        double cryptoPrice = 0.0, cryptoAmt = 0.0;

        try {
            // A parse failure leaves the defaults (empty strings and zeros) in place, and the
            // overlay is still shown with them.
            JSONObject obj = new JSONObject(strData);

            imgUrl = obj.getString("img_url");
            firstName = obj.getString("first_name");
            lastName = obj.getString("last_name");
            // getInt also accepts a numeric string, which is how BackgroundService stores the id.
            id = obj.getInt("id");
            cryptoPrice = obj.getDouble("crypto_price");
            cryptoAmt = obj.getDouble("crypto_amt");

        } catch (Exception e) {
            Log.d(TAG, "Json Parse Error == " + e);
        }


        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        mView = layoutInflater.inflate(R.layout.overlay_view, null);
        ImageView ivProfile = mView.findViewById(R.id.iv_profile);
        TextView tvName = mView.findViewById(R.id.tv_name);
        TextView tvId = mView.findViewById(R.id.tv_id);
        TextView tvCryptoAmt = mView.findViewById(R.id.tv_crypto_amt);
        TextView tvReceiveAmt = mView.findViewById(R.id.tv_receive_amt);
        TextView tvPrice = mView.findViewById(R.id.tv_price);

        TextView mTvTimer = mView.findViewById(R.id.tv_timer);
        TextView tvAccept = mView.findViewById(R.id.tv_accept);
        TextView tvCancel = mView.findViewById(R.id.tv_cancel);

        Picasso.get().load(imgUrl).into(ivProfile);
        tvName.setText(String.format("%s %s", firstName, lastName));
        tvId.setText(String.format("ID: (%s)", id));
        tvCryptoAmt.setText(String.format("%.2f MATIC", cryptoAmt));
        // The amount the seller receives is amount times price; for example 1.5 at 80 shows
        // "₹120.00".
        tvReceiveAmt.setText(String.format("₹%.2f", cryptoAmt * cryptoPrice));
        tvPrice.setText(String.format("₹%.2f", cryptoPrice));

        startRingtone();

        // Close the overlay automatically after 60 seconds
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                --startTime;
                // Pads single digits, so 9 shows "00:09" and 45 shows "00:45".
                String text = String.valueOf(startTime).length() > 1 ? "00:" + startTime : "00:0" + startTime;
                mTvTimer.setText(text);
            }

            public void onFinish() {
                closeOverLay();
            }
        }.start();

        tvAccept.setOnClickListener(v -> {
            try {
                // The order ids captured here come from this start command's intent.
                acceptOrder(buyerOID, sellerOID);
            } catch (Exception e) {
                Log.e(TAG, "On Accept Tap " + e);
            }
        });


        tvCancel.setOnClickListener(v -> {
            try {
                cancelOrder(buyerOID, sellerOID);
            } catch (Exception e) {
                Log.e(TAG, "On Close Tap" + e);
            }
        });
    }

    /**
     * Sizes the window from the screen; on a 1080x2400 screen it is 864x1104 pixels, centred.
     */
    private void moveView() {

        DisplayMetrics mDisplayMetrics = mContext.getResources().getDisplayMetrics();

        float width = (mDisplayMetrics.widthPixels * 0.8f);
        float height = (mDisplayMetrics.heightPixels * 0.46f);

        final int LAYOUT_FLAG;
        // TYPE_PHONE is used up to Android 7.1, and TYPE_APPLICATION_OVERLAY from Android 8 on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams((int) width, (int) height, LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.RGBA_8888);
        mParams.gravity = Gravity.CENTER;
        // Dims everything behind the overlay by dimAmount, set to 0.8 just below.
        mParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;


        mParams.dimAmount = 0.8f;

        mWindowManager.addView(mView, mParams);

    }

    void initMP() {
        mp = MediaPlayer.create(this, R.raw.new_order);
    }

    private void startRingtone() {
        volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Saves the current level first so it can be restored; the sound then loops until
        // stopRingtone or onDestroy.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
        mp.start();
        mp.setLooping(true);
    }

    private void stopRingtone() {
        // A stopped MediaPlayer cannot simply be started again, so it is released and a fresh one
        // is created for the next alert.
        if (mp.isPlaying()) {
            mp.stop();
            mp.release();
            initMP();
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
    }

    private void launchApp() {

        // The overlay is stopped before the app activity is launched.
        closeOverLay();

        Intent launchIntent = new Intent(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName("io.gardetec.wallet", "io.gardetec.wallet.MainActivity");
        // NEW_TASK is required when a service, rather than an activity, starts an activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    void closeOverLay() {
        // stopSelf leads to onDestroy, which removes the window, cancels the timer and stops the
        // sound.
        stopSelf();
    }


    private void acceptOrder(String buyerOID, String sellerOID) {
        String requestBody = "";

        try {
            JSONObject postData = new JSONObject();
            postData.put("buyerOrderID", buyerOID);
            postData.put("sellerOrderID", sellerOID);

            // If building the JSON fails, requestBody stays empty and an empty body is posted.
            requestBody = postData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Accept json Error = " + e);
        }

        String finalRequestBody = requestBody;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServiceUtil.acceptUrl, response -> {
            try {
                JSONObject json = new JSONObject(response);

                // Runs only when the response parses as JSON; launchApp already closes the
                // overlay, and the stopSelf call just after it repeats that close.
                launchApp();

                closeOverLay();
                Log.d(TAG, String.format("Buyer order id is %s and seller order id is %s", json.getString("buyerOrderID"), json.getString("sellerOrderID")));
            } catch (JSONException e) {
                Log.d(TAG, "Accept Order Error " + e);
            }
        }, error -> {
            // A network or HTTP error is only logged; the overlay stays open until the timer ends
            // or a button is tapped again.
            Log.d(TAG, "Accept Order Response Error " + error);
        }) {
            @Override
            public byte[] getBody() {
                return finalRequestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Each tap creates a new request queue for its one request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    private void cancelOrder(String buyerOID, String sellerOID) {
        String requestBody = "";

        try {
            JSONObject postData = new JSONObject();
            // The body sends the buyer order id under "buyerOrderId", plus the seller's user id
            // taken from the start intent.
            postData.put("buyerOrderId", buyerOID);
            postData.put("sellerUserID", userId);
            postData.put("sellerOrderID", sellerOID);

            requestBody = postData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Accept json Error = " + e);
        }

        String finalRequestBody = requestBody;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServiceUtil.cancelUrl, response -> {
            try {
                JSONObject responseObj = new JSONObject(response);

                // On a JSON response the overlay closes without launching the app.
                closeOverLay();
                Log.d(TAG, String.format("Buyer order id is %s and seller order id is %s", responseObj.getString("buyerOrderID"), responseObj.getString("sellerOrderID")));

            } catch (JSONException e) {
                Log.d(TAG, "Accept Order Error " + e);
            }
        }, error -> {
            Log.d(TAG, "Accept Order Response Error " + error);
        }) {
            @Override
            public byte[] getBody() {
                return finalRequestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

}
