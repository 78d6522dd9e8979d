/*
 * Installs MultiDex support right after the base context is attached, before the app's other
 * startup code runs.
 */
package com.telvotor.audioassistant

import android.content.Context
import io.flutter.app.FlutterApplication
import androidx.multidex.MultiDex

class MyApp : FlutterApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }
}
