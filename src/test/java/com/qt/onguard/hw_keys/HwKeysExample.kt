/*
 * Runs HwKeysPlugin end to end under Robolectric and prints each step instead of asserting
 * anything. DartEnd answers for Dart and prints every method name the plugin sends back. The
 * plugin is attached first and then armed through "enable", with F1 as the PTT key, F2 as the SOS
 * key and three example actions. Key and action broadcasts follow, and the main looper is drained
 * after each one. The run then asks for the screen state, launches the app, and ends by disabling
 * and then detaching the plugin.
 */
package com.qt.onguard.hw_keys

import android.content.Intent
import android.view.KeyEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Does the Flutter engine's part (run: mvn -q test -Dtest=HwKeysExample): attaches the plugin, arms it as
 * the Dart side would, lets Android deliver key and action broadcasts, and prints what reaches Dart.
 */
@RunWith(RobolectricTestRunner::class)
class HwKeysExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val dart = DartEnd { println("Dart <- $it") }
        val binding = FlutterPlugin.FlutterPluginBinding(app, dart)
        val plugin = HwKeysPlugin()
        plugin.onAttachedToEngine(binding)
        // Each argument is a list, so several key codes or actions can map to one event; the
        // reply, true in the tests, is printed.
        println("enable -> " + dart.call("enable", mapOf(
            "pttKeyCodes" to listOf(KeyEvent.KEYCODE_F1), "sosKeyCodes" to listOf(KeyEvent.KEYCODE_F2),
            "pttDownActions" to listOf("com.example.PTT_DOWN"), "pttUpActions" to listOf("com.example.PTT_UP"),
            "sosActions" to listOf("com.example.SOS"))))
        val keys = listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_F1, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_F1,
            KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_F2, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_F2)
        for ((action, code) in keys) {
            println("broadcast KEY_EVENT code=$code action=$action")
            app.sendBroadcast(Intent("android.intent.action.KEY_EVENT")
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))
            // Delivery waits on the main looper, so idling it runs the receiver and any call it
            // posts to Dart before the next step prints.
            ShadowLooper.idleMainLooper()
        }
        for (action in listOf("com.example.PTT_DOWN", "com.example.PTT_UP", "com.example.SOS")) {
            println("broadcast $action")
            app.sendBroadcast(Intent(action))
            ShadowLooper.idleMainLooper()
        }
        println("isScreenOn -> " + dart.call("isScreenOn"))
        println("launchApp -> " + dart.call("launchApp"))
        // nextStartedActivity pops the intent that launchApp recorded; it is null if no activity
        // started, and the next line would then throw.
        val started = shadowOf(app).nextStartedActivity
        println("started: $started og_geofence_wake=${started.getBooleanExtra("og_geofence_wake", false)}")
        println("disable -> " + dart.call("disable"))
        plugin.onDetachedFromEngine(binding)
    }
}
