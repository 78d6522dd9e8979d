/*
 * Holds audio focus and a media session so that focus changes and hardware media buttons reach an
 * OnMediaButtonListener. init must run first to supply the context and main-thread handler.
 * requestAudioFocus then builds the session and focus request lazily through registerFocus and
 * asks the AudioManager for focus. Focus changes drive the session's transport controls, whose
 * callbacks set the playback state and start, pause or stop the optional AudioFocusPlayer. release
 * tears everything down, and reRegister releases and then rebuilds, optionally after a delay.
 */
package com.melleria.plugin.native_handler.audio_focus

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

class AudioFocusHelper {

    private var registerState = false

    private var context: Context? = null

    private var audioManager: AudioManager? = null

    private var mediaSession: MediaSessionCompat? = null

    private var transportControls: MediaControllerCompat.TransportControls? = null

    private var audioFocusRequestCompat: AudioFocusRequestCompat? = null

    private var audioFocusPlayer: AudioFocusPlayer? = null

    private var onMediaButtonListener: OnMediaButtonListener? = null

    private lateinit var handler: Handler

    /**
     * Must be called before the other methods, because registerFocus dereferences context and
     * release uses the lateinit handler.
     */
    fun init(context: Context, onMediaButtonListener: OnMediaButtonListener) {
        this.context = context
        this.onMediaButtonListener = onMediaButtonListener
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Runs on the main looper, as set in initAudioManager. The second argument is true only for
     * gains, since the AudioManager loss constants are negative. A duck loss and
     * AUDIOFOCUS_GAIN_TRANSIENT get no action here.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { state ->
        onMediaButtonListener?.onAudioFocusChange(state, state > 0)
        when (state) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                mediaSession?.controller?.transportControls?.play()
            }
            //AUDIOFOCUS_LOSS
            AudioManager.AUDIOFOCUS_LOSS -> {
                mediaSession?.controller?.transportControls?.stop()
                abandonAudioFocus()
            }
            //AUDIOFOCUS_LOSS_TRANSIENT
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                mediaSession?.controller?.transportControls?.pause()
                audioFocusPlayer?.takeIf { it.isPlaying }?.pause()
            }
        }
    }

    private fun initAudioManager(context: Context) {
        val attributesBuilder = AudioAttributesCompat.Builder()
        attributesBuilder.setUsage(AudioAttributesCompat.USAGE_MEDIA)
        attributesBuilder.setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
        val audioAttribCompat = attributesBuilder.build()
        // Requests full focus for music; with setWillPauseWhenDucked(false) the system may apply
        // ducking itself.
        audioFocusRequestCompat = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener(audioFocusChangeListener, Handler(Looper.getMainLooper()))
            .setAudioAttributes(audioAttribCompat)
            .setWillPauseWhenDucked(false)
            .build()
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    }

    private fun initSession(context: Context) {
        // Transport-control calls made elsewhere in this class are delivered to the callback
        // below, so they end in onPlay, onPause or onStop.
        mediaSession = MediaSessionCompat(context, "HeadsetEvent")
        transportControls = mediaSession!!.controller.transportControls
        mediaSession!!.setCallback(object : MediaSessionCompat.Callback() {
            private fun buildSimplePlaybackStateCompat(state: Int): PlaybackStateCompat {
                return PlaybackStateCompat.Builder().setActions(getAvailableActions()).setState(
                    state,
                    0L,
                    1.0f,
                    SystemClock.elapsedRealtime()
                )
                    .build()
            }

            private fun playEvent() {
                mediaSession?.setPlaybackState(buildSimplePlaybackStateCompat(PlaybackStateCompat.STATE_PLAYING))
                audioFocusPlayer?.takeIf { !it.isPlaying }?.start()
            }

            // Only key-down presses of the four mapped keys are reported, by name; the super call
            // still lets the default handling turn the key into onPlay, onPause and the like.
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                    AudioFocusEvent.getAudioFocusEvent(event.keyCode)?.let {
                        onMediaButtonListener?.onMediaButtonEvent(it.btnName)
                    }

                }
                return super.onMediaButtonEvent(mediaButtonIntent)
            }

            override fun onPlay() {
                playEvent()
                super.onPlay()
            }

            // While focusPlayState is set, a pause, including one from a transient focus loss,
            // becomes a play, so the session stays in the playing state.
            override fun onPause() {
                if (focusPlayState) {
                    playEvent()
                } else {
                    mediaSession?.setPlaybackState(buildSimplePlaybackStateCompat(PlaybackStateCompat.STATE_PAUSED))
                    audioFocusPlayer?.takeIf { it.isPlaying }?.pause()
                }
                super.onPause()
            }

            // The same rule applies as in onPause: with focusPlayState set, a stop re-enters
            // playEvent.
            override fun onStop() {
                if (focusPlayState) {
                    playEvent()
                } else {
                    mediaSession?.setPlaybackState(buildSimplePlaybackStateCompat(PlaybackStateCompat.STATE_STOPPED))
                    audioFocusPlayer?.stop()
                }
                super.onStop()
            }

            private fun getAvailableActions(): Long {
                var actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                actions = actions or PlaybackStateCompat.ACTION_PLAY_PAUSE
                actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                actions = actions or PlaybackStateCompat.ACTION_STOP
                return actions
            }
        })
    }

    /**
     * The session and request are built only while registerState is false. The player is built
     * only when enablePlay is set and none exists yet, so repeated focus requests reuse what is
     * already there.
     */
    private fun registerFocus(enablePlay: Boolean = false) {
        if (!registerState) {
            registerState = true
            initSession(context!!)
            initAudioManager(context!!)
        }
        if (enablePlay && audioFocusPlayer == null) {
            audioFocusPlayer = AudioFocusPlayer()
            audioFocusPlayer?.init(context!!)
        }
    }

    private var focusPlayState = false;

    /**
     * Releasing first cancels any pending delayed registration. With a non-zero delay, the helper
     * stays unregistered until the main looper runs registerFocus.
     */
    fun reRegister(delay: Long, enablePlay: Boolean = false) {
        release()
        if (delay == 0L) {
            registerFocus(enablePlay)
        } else {
            handler.postDelayed({ registerFocus(enablePlay) }, delay)
        }
    }

    fun release(): Boolean {
        // A registration still waiting from reRegister must not rebuild what is released here.
        handler.removeCallbacksAndMessages(null)
        registerState = false
        abandonAudioFocus()

        transportControls = null
        mediaSession?.setCallback(null)
        mediaSession?.release()
        mediaSession = null

        audioFocusPlayer?.release()
        audioFocusPlayer = null

        audioFocusRequestCompat = null
        return true
    }

    /**
     * With stop=false, focus is given up and the session is deactivated without touching playback.
     * While focusPlayState is set, the player is also stopped directly, because onStop would not
     * stop it in that state.
     */
    fun abandonAudioFocus(stop: Boolean = true): Boolean {
        if (focusPlayState && stop) {
            audioFocusPlayer?.stop()
        }
        if (stop) {
            mediaSession?.controller?.transportControls?.stop()
        }
        if (audioFocusRequestCompat != null && audioManager != null) {
            val manager = audioManager!!
            val request = audioFocusRequestCompat!!
            AudioManagerCompat.abandonAudioFocusRequest(manager, request)
        }
        mediaSession?.isActive = false
        return true
    }

    /**
     * Returns false without making a request if no AudioManager is available. On a grant, the
     * session is activated; with enablePlay, play() goes through onPlay to start the player.
     */
    fun requestAudioFocus(enablePlay: Boolean = false): Boolean {
        registerFocus(enablePlay)
        val manager = audioManager ?: return false
        val focusRequest = audioFocusRequestCompat!!
        val result = AudioManagerCompat.requestAudioFocus(manager, focusRequest)
        val request = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (request) {
            mediaSession?.isActive = true
            if (enablePlay) {
                mediaSession?.controller?.transportControls?.play()
            }
        }
        return request
    }

    /**
     * While true, onPause and onStop keep playing, so neither focus losses nor button presses halt
     * the player.
     */
    fun setFocusPlayState(focusPlayState: Boolean) {
        this.focusPlayState = focusPlayState
    }


}
