package com.qt.onguard.hw_keys

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Host-app BACKGROUND hardware-key bridge.
 *
 * Registers a broadcast receiver for KEY_EVENT intents and the configured PTT/SOS broadcast
 * actions, and forwards matching presses to Dart over the "com.qt.onguard/hwkeys_bg" channel.
 *
 * Keycodes + broadcast actions are NOT hardcoded: they are passed in by the Dart side on "enable".
 */
class HwKeysPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var appContext: Context? = null
    private var receiver: BroadcastReceiver? = null

    private val pttKeyCodes = mutableSetOf<Int>()
    private val sosKeyCodes = mutableSetOf<Int>()
    private val pttDownActions = mutableSetOf<String>()
    private val pttUpActions = mutableSetOf<String>()
    private val sosActions = mutableSetOf<String>()
    private val keyEventAction = "android.intent.action.KEY_EVENT"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler(this)
        bgChannel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        unregister()
        if (bgChannel === channel) bgChannel = null
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enable" -> {
                pttKeyCodes.clear(); sosKeyCodes.clear()
                pttDownActions.clear(); pttUpActions.clear(); sosActions.clear()
                call.argument<List<Int>>("pttKeyCodes")?.let(pttKeyCodes::addAll)
                call.argument<List<Int>>("sosKeyCodes")?.let(sosKeyCodes::addAll)
                call.argument<List<String>>("pttDownActions")?.let(pttDownActions::addAll)
                call.argument<List<String>>("pttUpActions")?.let(pttUpActions::addAll)
                call.argument<List<String>>("sosActions")?.let(sosActions::addAll)
                register()
                result.success(true)
            }
            "disable" -> { unregister(); result.success(true) }
            // Reports whether the device is interactive (screen on).
            "isScreenOn" -> result.success(isScreenOn())
            // Brings the app's launch activity to the foreground.
            "launchApp" -> { launchApp(); result.success(true) }
            else -> result.notImplemented()
        }
    }

    private fun register() {
        val ctx = appContext ?: return
        unregister()
        val actions = pttDownActions + pttUpActions + sosActions + keyEventAction
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                if (action == keyEventAction) {
                    val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
                    val method = methodForKeyEvent(keyEvent) ?: return
                    dispatch(method)
                    if (isOrderedBroadcast) abortBroadcast()
                } else {
                    when {
                        action in pttDownActions -> dispatch("pttDown")
                        action in pttUpActions -> dispatch("pttUp")
                        action in sosActions -> dispatch("sos")
                    }
                }
            }
        }
        val filter = IntentFilter()
        for (action in actions) filter.addAction(action)
        // Highest priority so that, when abortBroadcast() consumes an ordered KEY_EVENT, no
        // lower-priority receiver still sees it.
        filter.priority = Int.MAX_VALUE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            ctx.registerReceiver(receiver, filter)
        Log.i(TAG, "bg KEY_EVENT receiver registered ptt=$pttKeyCodes sos=$sosKeyCodes")
    }

    private fun unregister() {
        val r = receiver ?: return
        try { appContext?.unregisterReceiver(r) } catch (e: Exception) { }
        receiver = null
    }

    // Launches the app's launch activity into the foreground, reusing an existing instance.
    private fun launchApp() {
        val ctx = appContext ?: return
        try {
            val launch = ctx.packageManager
                .getLaunchIntentForPackage(ctx.packageName) ?: run {
                    Log.w(TAG, "launchApp: no launch intent for ${ctx.packageName}"); return
                }
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            // Marker so the Dart side can tell this launch was a geofence wake.
            launch.putExtra("og_geofence_wake", true)
            ctx.startActivity(launch)
            Log.i(TAG, "launchApp -> startActivity")
        } catch (e: Exception) {
            Log.w(TAG, "launchApp failed: ${e.message}")
        }
    }

    private fun isScreenOn(): Boolean {
        return try {
            val pm = appContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Assume the screen is on when the power service is unavailable.
            pm?.isInteractive ?: true
        } catch (e: Exception) { true }
    }

    private fun methodForKeyEvent(ke: KeyEvent): String? {
        val isPtt = ke.keyCode in pttKeyCodes || ke.scanCode in pttKeyCodes
        val isSos = ke.keyCode in sosKeyCodes || ke.scanCode in sosKeyCodes
        return when {
            isPtt && ke.action == KeyEvent.ACTION_DOWN -> "pttDown"
            isPtt && ke.action == KeyEvent.ACTION_UP -> "pttUp"
            isSos && ke.action == KeyEvent.ACTION_DOWN -> "sosDown"
            isSos && ke.action == KeyEvent.ACTION_UP -> "sosUp"
            else -> null
        }
    }

    private fun dispatch(method: String) {
        Log.i(TAG, "dispatch $method")
        channel?.invokeMethod(method, null)
    }

    companion object {
        private const val CHANNEL = "com.qt.onguard/hwkeys_bg"
        private const val TAG = "OnGuardHWbg"
        @Volatile private var bgChannel: MethodChannel? = null

        // Static helpers let other native components push PTT/SOS events into the channel.
        private val mainHandler = Handler(Looper.getMainLooper())
        @JvmStatic fun emitPtt(down: Boolean) {
            // Channel calls must run on the platform (main) thread, so the emit is posted there.
            val ch = bgChannel
            Log.i(TAG, "emitPtt down=$down bgChannel=${ch != null}")
            if (ch == null) return
            // The engine can be torn down mid-emit; swallow the failure rather than crash.
            mainHandler.post {
                try {
                    // Result callback logs whether the Dart handler ran.
                    ch.invokeMethod(
                        if (down) "pttDown" else "pttUp",
                        null,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.i(TAG, "bg emit delivered (handler present)")
                            }
                            override fun error(code: String, msg: String?, details: Any?) {
                                Log.w(TAG, "bg emit error: $code $msg")
                            }
                            override fun notImplemented() {
                                Log.w(TAG, "bg emit NO HANDLER (bg PTT not armed)")
                            }
                        })
                } catch (e: Exception) {
                    Log.w(TAG, "bg emit threw: ${e.message}")
                }
            }
        }
        @JvmStatic fun emitSos(down: Boolean) {
            val ch = bgChannel ?: return
            mainHandler.post {
                try { ch.invokeMethod(if (down) "sosDown" else "sosUp", null) }
                catch (_: Exception) { }
            }
        }
    }
}
