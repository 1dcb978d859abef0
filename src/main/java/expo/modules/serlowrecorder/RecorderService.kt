/*
 * Runs a foreground service that shows an ongoing, low-importance notification while recording and
 * routes its Stop button back into the app. A start intent carries an optional title extra, which
 * becomes the notification text. The service then creates its channel if needed, builds the
 * notification, and promotes itself to foreground with the microphone type. Tapping Stop sends an
 * ACTION_STOP intent to this same service, which calls whatever callback setStopCallback stored,
 * so that callback must be registered before the user can tap Stop.
 */
package expo.modules.serlowrecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

// Foreground service that keeps the process visible while recording, with a
// notification that offers a stop action.
class RecorderService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A stop intent only runs the stored callback and returns; it does not rebuild the
    // notification or call startForeground. If no callback has been set, nothing else happens.
    if (intent?.action == ACTION_STOP) {
      stopCallback?.invoke()
      return START_NOT_STICKY
    }
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Recording"

    createNotificationChannel()
    // Below API level R, the foreground type is passed as 0, which means no type.
    val microphoneType =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      } else {
        0
      }
    ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(title), microphoneType)
    return START_NOT_STICKY
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is reused as it is, so repeated starts do not recreate it.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }
    val channel =
      NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Shown for as long as Norvale is recording"
        setShowBadge(false)
        setSound(null, null)
        enableVibration(false)
      }
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(title: String): Notification {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val openPending =
      launchIntent?.let {
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      }
    val stopIntent = Intent(this, RecorderService::class.java).setAction(ACTION_STOP)
    // Request code 1 keeps this PendingIntent distinct from the launch one, which uses code 0.
    val stopPending =
      PendingIntent.getService(
        this,
        1,
        stopIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Norvale is recording")
      .setContentText(title)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setContentIntent(openPending)
      .addAction(android.R.drawable.ic_media_pause, "Stop", stopPending)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "norvale-recording"
    private const val NOTIFICATION_ID = 7310
    const val EXTRA_TITLE = "title"
    const val ACTION_STOP = "app.norvale.recorder.STOP"

    @Volatile
    private var stopCallback: (() -> Unit)? = null

    fun setStopCallback(callback: () -> Unit) {
      stopCallback = callback
    }
  }
}
