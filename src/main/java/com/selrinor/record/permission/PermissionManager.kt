/*
 * Answers whether RECORD_AUDIO is granted. hasPermission answers false at once when there is no
 * activity, and true when the permission is already granted. Otherwise it stores the callback and
 * asks the system. onRequestPermissionsResult, acting as the plugin's permission listener, hands
 * the user's choice to that callback and clears it, so a stored callback is answered at most once.
 */
package com.selrinor.record.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.plugin.common.PluginRegistry

class PermissionManager : PluginRegistry.RequestPermissionsResultListener {
  private var activity: Activity? = null
  private var resultCallback: ((Boolean) -> Unit)? = null

  companion object {
    private const val RECORD_AUDIO_REQUEST_CODE = 1001
  }

  fun setActivity(activity: Activity?) {
    this.activity = activity
  }

  /** Answers whether RECORD_AUDIO is granted, asking the user through the activity when it is not. */
  fun hasPermission(resultCallback: (Boolean) -> Unit) {
    val activity = activity
    if (activity == null) {
      resultCallback(false)
      return
    }

    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED) {
      resultCallback(true)
      return
    }

    this.resultCallback = resultCallback
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(Manifest.permission.RECORD_AUDIO),
      RECORD_AUDIO_REQUEST_CODE
    )
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    val callback = resultCallback
    // Results for other request codes, or with no pending callback, answer false so other
    // listeners can take them.
    if (requestCode != RECORD_AUDIO_REQUEST_CODE || callback == null) {
      return false
    }
    resultCallback = null
    // An empty grant array, as from a cancelled dialog, counts as denied.
    callback(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    return true
  }
}
