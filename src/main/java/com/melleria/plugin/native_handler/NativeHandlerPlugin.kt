/*
 * Connects a Flutter method channel named "native_handler" to an AudioMethodHandler and keeps the
 * handler's activity in step with the plugin's. The engine attach creates the channel and the
 * handler, which is built with whatever activity is known then, possibly null. Activity attach,
 * detach and config-change callbacks copy the current activity, or null, into the handler.
 */
package com.melleria.plugin.native_handler

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import handler.AudioMethodHandler

class NativeHandlerPlugin : FlutterPlugin, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var methodHandler: AudioMethodHandler? = null
    /**
     * The activity is stored even when no handler exists yet, so a later engine attach can pass it
     * to the new handler.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        methodHandler?.activity = this.activity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "native_handler")
        methodHandler = AudioMethodHandler(flutterPluginBinding.applicationContext, channel, activity)
        channel.setMethodCallHandler(methodHandler)
    }

    override fun onDetachedFromActivity() {
        this.activity = null
        methodHandler?.activity = activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
        methodHandler?.activity = activity
    }

    /**
     * The channel's handler is cleared before the reference is dropped, so no further calls reach
     * the old handler.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        methodHandler=null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        methodHandler?.activity = this.activity
    }
}
