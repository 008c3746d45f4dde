/*
 * Connects the Flutter UI to native Android features over one method channel: overlay permission
 * checks and requests, starting and stopping BackgroundService, reporting whether that service or
 * the app is running, and playing a looping alert sound. configureFlutterEngine sends each call to
 * a helper based on the method name, then answers Dart with a boolean or null. The sound helpers
 * share the player, audio manager, saved volume and timer fields. startRingtone saves the music
 * volume and raises it, and stopRingtone restores that volume and cancels the timer.
 */
package io.gardetec.wallet

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log

import io.gardetec.wallet.services.BackgroundService
import io.gardetec.wallet.services.ServiceUtil
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {
    /**
     * The Dart side must open a MethodChannel with exactly this name, or none of its calls reach
     * the handler below.
     */
    private val mAppChannel = "gardetec.io.channel/overlay"
    /**
     * Set by startRingtone and set back to null by stopRingtone once it has stopped a sound that
     * was playing.
     */
    var mp: MediaPlayer? = null
    private var audioManager: AudioManager? = null

    /**
     * Music stream volume saved just before the sound raises it, and put back by stopRingtone.
     */
    private var volumeLevel = 0
    /**
     * lateinit, so stopRingtone checks isInitialized, because STOP_SOUND can come before any
     * PLAY_SOUND.
     */
    private lateinit var timer: CountDownTimer

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mAppChannel).setMethodCallHandler { call, result ->
            when {
                call.method == "CHECK_PERMISSION" -> {
                    result.success(checkOverlayPermission())
                }
                call.method == "GET_PERMISSION" -> {
                    getOverlayPermission()
                    result.success(null)
                }
                call.method == "START_BG_SERVICE" -> {
                    // Arguments arrive as a JSON string, and getString throws if "address" or
                    // "userId" is missing.
                    val params: String = call.arguments as String
                    val mapParams = JSONObject(params)
                    val address = mapParams.getString("address")
                    val userId = mapParams.getString("userId")
                    result.success(startOverlayBGService(address, userId))
                }
                call.method == "STOP_BG_SERVICE" -> {
                    stopOverlayBGService()
                    result.success(null)
                }
                call.method == "SERVICE_IS_RUNNING" -> {
                    result.success(ServiceUtil.isServiceRun(BackgroundService::class.java, this))
                }
                call.method == "APP_IS_RUNNING" -> {
                    result.success(ServiceUtil.isAppRunning(this))
                }
                call.method == "PLAY_SOUND" -> {
                    startRingtone()
                    // Stops the ringtone automatically after one minute
                    timer = object : CountDownTimer(60000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            if (mp != null) {
                                stopRingtone()
                            }
                        }
                    }.start()
                    result.success(null)
                }
                call.method == "STOP_SOUND" -> {
                    stopRingtone()
                    result.success(null)
                }
            }
        }


    }

    private fun checkOverlayPermission(): Boolean {
        var isGranted = false
        // canDrawOverlays needs API 23, so on older versions this reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                isGranted = true
            }
        }
        return isGranted
    }

    private fun getOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")
            )
            // Opens the system overlay settings page for this package, and the choice can be read
            // later through CHECK_PERMISSION.
            startActivityForResult(intent, 111)
        }
    }

    private fun startOverlayBGService(address: String, userId: String): Boolean {
        var result = false
        // Reports true once startService returns, and any exception it throws is caught and
        // reported as false.
        try {
            val i = Intent(this, BackgroundService::class.java)
            i.putExtra("address", address)
            i.putExtra("userId", userId)
            startService(i)
            result = true
        } catch (e: Exception) {

        }

        return result
    }

    private fun stopOverlayBGService() {
        val i = Intent(this, BackgroundService::class.java)
        stopService(i)
    }


    private fun startRingtone() {
        Log.d("ksadlsalkdl", "adssadas")
        // A player still looping from an earlier call is stopped first, and the volume saved before it is kept.
        if (mp != null) stopRingtone()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // getIdentifier returns 0 when there is no raw resource named new_order.
        val resourceId = resources?.getIdentifier("new_order", "raw", packageName)

        resourceId?.let {
            if (resourceId == 0) {
                Log.d("ksadlsalkdl", "Error occurred.")
            }

            // Saved before the change so that stopRingtone can restore the listener's volume.
            volumeLevel = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Flags 0 means the change is made without showing the system volume UI.
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0)

            mp = MediaPlayer.create(this, resourceId)
            mp?.start()
            // Looping keeps the sound repeating until stopRingtone runs, either from STOP_SOUND or
            // from the timer.
            mp!!.isLooping = true
        }
    }

    fun stopRingtone() {
        if (mp != null) {
            // The player is only stopped, released and cleared when it is playing at this moment.
            if (mp!!.isPlaying) {
                mp!!.stop()
                mp!!.release()
                mp = null
            }
        }
        if (::timer.isInitialized) timer.cancel()
        // audioManager stays null until the first startRingtone, so before that call no volume is
        // changed.
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)
    }

}
