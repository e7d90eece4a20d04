/*
 * Tests HwKeysPlugin under Robolectric, with DartEnd acting as the Dart side of its channel.
 * DartEnd checks that each outgoing call uses the hwkeys_bg channel, keeps method names in order
 * and calls the plugin's handler synchronously. JUnit creates a fresh instance for each test, so
 * every test starts with a new plugin and DartEnd, attached in the @Before method. Tests arm the
 * plugin with enable, deliver intents with key or broadcast (each drains the main looper), and
 * compare dart.calls with the exact sequence they expect.
 */
package com.qt.onguard.hw_keys

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.view.KeyEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The Dart end of the channel: records what the platform sends, and calls into the platform's handler. */
class DartEnd(val onCall: (String) -> Unit = {}) : BinaryMessenger {
    // Tests compare this whole list, so an extra, missing or duplicated call fails them.
    val calls = mutableListOf<String>()
    // Null until the plugin registers on attach; a null passed in clears it.
    var handler: MethodChannel.MethodCallHandler? = null

    override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) {
        assertEquals("com.qt.onguard/hwkeys_bg", channel)
        calls += call.method
        onCall(call.method)
        // The reply is null when the sender wants no answer; otherwise it gets success at once.
        reply?.success(null)
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        this.handler = handler
    }

    // Runs the handler on the calling thread and returns what the Result received: the success
    // value, the error code, or "notImplemented". It stays null if the handler never answers, and
    // it throws if no handler is set.
    fun call(method: String, args: Any? = null): Any? {
        var answer: Any? = null
        handler!!.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }
}

@RunWith(RobolectricTestRunner::class)
class HwKeysPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = DartEnd()
    private val plugin = HwKeysPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, dart)

    @Before fun attach() = plugin.onAttachedToEngine(binding)

    /**
     * prefix sets the start of each action name, so the actions of a second enable can be told
     * apart from those of the first.
     */
    private fun enable(ptt: Int = 24, sos: Int = 25, prefix: String = "a") = dart.call("enable", mapOf(
        "pttKeyCodes" to listOf(ptt), "sosKeyCodes" to listOf(sos),
        "pttDownActions" to listOf("$prefix.PTT_DOWN"), "pttUpActions" to listOf("$prefix.PTT_UP"),
        "sosActions" to listOf("$prefix.SOS")))

    /**
     * scan is the KeyEvent's scan code, which lets a test send key code 0 and rely on the scan
     * code alone; ordered lets a receiver abort the broadcast.
     */
    private fun key(action: Int, code: Int, scan: Int = 0, ordered: Boolean = false) {
        val i = Intent("android.intent.action.KEY_EVENT")
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(0, 0, action, code, 0, 0, 0, scan))
        if (ordered) app.sendOrderedBroadcast(i, null) else app.sendBroadcast(i)
        ShadowLooper.idleMainLooper()
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        ShadowLooper.idleMainLooper()
    }

    @Test fun keysReachDartByKeyOrScanCode() {
        assertEquals(true, enable())
        key(KeyEvent.ACTION_DOWN, 24)
        // Key code 0 with scan code 24 is expected to match through the scan code and give pttUp.
        key(KeyEvent.ACTION_UP, 0, scan = 24)
        key(KeyEvent.ACTION_DOWN, 25)
        key(KeyEvent.ACTION_UP, 25)
        // Code 26 is in neither list, so no call is expected.
        key(KeyEvent.ACTION_DOWN, 26)
        // A KEY_EVENT without EXTRA_KEY_EVENT is expected to add nothing.
        broadcast("android.intent.action.KEY_EVENT")
        assertEquals(listOf("pttDown", "pttUp", "sosDown", "sosUp"), dart.calls)
    }

    @Test fun orderedMatchedKeyIsConsumedOthersPassOn() {
        enable()
        val seen = mutableListOf<Int>()
        // Records which key codes get past the plugin in an ordered broadcast.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent) {
                seen += i.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.keyCode
            }
        }, IntentFilter("android.intent.action.KEY_EVENT"), Context.RECEIVER_EXPORTED)
        key(KeyEvent.ACTION_DOWN, 24, ordered = true)
        key(KeyEvent.ACTION_DOWN, 26, ordered = true)
        assertEquals(listOf("pttDown"), dart.calls)
        // Code 24 matched the PTT list and was consumed, so only 26 reaches this receiver.
        assertEquals(listOf(26), seen)
    }

    @Test fun configuredBroadcastsReachDart() {
        enable()
        // a.OTHER is in no list and must add nothing.
        listOf("a.PTT_DOWN", "a.PTT_UP", "a.SOS", "a.OTHER").forEach(::broadcast)
        assertEquals(listOf("pttDown", "pttUp", "sos"), dart.calls)
    }

    @Test fun secondEnableReplacesTheLists() {
        enable()
        // The second call has new codes and prefix b: code 24 and a.PTT_DOWN then give nothing,
        // while 79 gives pttDown and b.SOS gives sos.
        enable(ptt = 79, sos = 80, prefix = "b")
        key(KeyEvent.ACTION_DOWN, 24)
        broadcast("a.PTT_DOWN")
        key(KeyEvent.ACTION_DOWN, 79)
        broadcast("b.SOS")
        assertEquals(listOf("pttDown", "sos"), dart.calls)
    }

    @Test fun disableAndDetachStopForwarding() {
        enable()
        assertEquals(true, dart.call("disable"))
        key(KeyEvent.ACTION_DOWN, 24)
        broadcast("a.SOS")
        enable()
        // Detaching while still enabled must stop forwarding on its own, without a disable first.
        plugin.onDetachedFromEngine(binding)
        key(KeyEvent.ACTION_DOWN, 24)
        broadcast("a.SOS")
        assertEquals(listOf<String>(), dart.calls)
    }

    @Test fun isScreenOnFollowsPowerManager() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // The shadow's interactive flag is the value isScreenOn is expected to return.
        power.setIsInteractive(true)
        assertEquals(true, dart.call("isScreenOn"))
        power.setIsInteractive(false)
        assertEquals(false, dart.call("isScreenOn"))
    }

    @Test fun launchAppBringsLaunchActivityToFront() {
        assertEquals(true, dart.call("launchApp"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.qt.onguard", "io.flutter.embedding.android.FlutterActivity"), started.component)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        // Masking checks that all three flags are set and ignores any other flags on the intent.
        assertEquals(flags, started.flags and flags)
        assertTrue(started.getBooleanExtra("og_geofence_wake", false))
    }

    @Test fun emitsArriveOnMainThreadOnlyWhileAttached() {
        // The emits post to the main looper, so nothing is recorded until the looper is idled.
        HwKeysPlugin.emitPtt(true)
        HwKeysPlugin.emitSos(false)
        assertEquals(listOf<String>(), dart.calls)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("pttDown", "sosUp"), dart.calls)
        // After detach, emits must be dropped, so the list keeps only the two earlier calls.
        plugin.onDetachedFromEngine(binding)
        HwKeysPlugin.emitPtt(false)
        HwKeysPlugin.emitSos(true)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("pttDown", "sosUp"), dart.calls)
    }

    @Test fun otherMethodsAreNotImplemented() {
        // Any method outside the handled set is expected to answer notImplemented.
        assertEquals("notImplemented", dart.call("vibrate"))
    }
}
