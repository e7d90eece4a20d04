// Stand-in for Flutter's engine (not available here): the host activity the app launches into.
package io.flutter.embedding.android;

public class FlutterActivity extends android.app.Activity {
}
