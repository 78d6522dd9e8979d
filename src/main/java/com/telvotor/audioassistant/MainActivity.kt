/*
 * Launches the Flutter app with FlutterActivity's default behaviour and adds nothing to it.
 */
package com.telvotor.audioassistant

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
