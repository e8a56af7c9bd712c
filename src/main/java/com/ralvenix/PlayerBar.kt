/*
 * Shows a compact music player view that wraps one media3 ExoPlayer and adds title and author
 * labels, artwork, play/pause and download buttons, and a seek bar. load() hands a URI to the
 * player. When the player becomes ready, its listener enables the seek bar and calls
 * preparedCallback. onIsPlayingChanged starts and stops a coroutine that polls the player every
 * 250 ms to move the bar, and isUserDragging keeps that loop from overwriting a drag. Detaching
 * cancels the scope and releases the player, after which playback calls do nothing.
 */
package com.ralvenix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer

import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation

import com.mirono.LuaActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.luajava.LuaFunction
import com.twilight.R

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Main-thread scope for the progress loop. SupervisorJob keeps one failed child from
     * cancelling the scope, and once onDetachedFromWindow cancels it, new launches no longer run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Snapshot passed to the download listener. duration is the player's value in milliseconds and
     * is negative (C.TIME_UNSET) when no length is known.
     */
    data class Music(
        val path: String,
        val duration: Long,
        val author: String,
        val title: String
    )

    interface OnDownloadClickListener {
        fun onDownloadClick(music: Music)
    }

    private var downloadListener: OnDownloadClickListener? = null
    private var exoPlayer: ExoPlayer? = null
    /**
     * Last path given to load(), read back only to fill Music.path for downloads.
     */
    private var currentPath: String = ""
    private var progressJob: Job? = null
    /**
     * True from the start to the end of a seek bar drag; the progress loop skips its updates while
     * it is set, so the thumb stays under the finger.
     */
    private var isUserDragging = false

    /**
     * Copied to playWhenReady inside load(), so it must be set before load() to affect that track.
     */
    var startOnPrepared: Boolean = false
    /**
     * Called with the ExoPlayer on every transition into STATE_READY, which can recur after seeks
     * or rebuffering, not only after load().
     */
    var preparedCallback: LuaFunction<*>? = null

    private val container: ConstraintLayout
    internal val title: MaterialTextView
    private val author: MaterialTextView
    private val icon: AppCompatImageView
    private val playPauseBtn: MaterialButton
    private val downloadBtn: MaterialButton
    internal val seekBar: SeekBar

    init {
        LayoutInflater.from(context).inflate(R.layout.player_bar, this)

        container = findViewById(R.id.player_bar_container)
        title = findViewById(R.id.player_bar_title)
        author = findViewById(R.id.player_bar_author)
        icon = findViewById(R.id.player_bar_icon)
        playPauseBtn = findViewById(R.id.player_bar_play_pause)
        downloadBtn = findViewById(R.id.player_bar_download)
        seekBar = findViewById(R.id.player_bar_slider)

        // The views are looked up first because the player listener and the control handlers write
        // to them.
        initPlayer()
        setupControls()

        // Stays disabled until the player reports STATE_READY and a real max can be set.
        seekBar.isEnabled = false

        icon.scaleType = ImageView.ScaleType.CENTER_CROP

        Coil.imageLoader(icon.context).enqueue(
            ImageRequest.Builder(icon.context)
                .data(R.drawable.empty_music)
                .target(icon)
                .transformations(RoundedCornersTransformation(16f))
                .build()
        )
    }

    private fun initPlayer() {
        // Buffers at least 50 s and at most 120 s of media. Playback starts once 2.5 s is buffered
        // and resumes after a stall once 5 s is buffered. Time thresholds take precedence over the
        // byte size limit.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(50000, 120000, 2500, 5000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        exoPlayer = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()
            .apply {

                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build()

                // Passing true makes the player handle audio focus itself.
                setAudioAttributes(audioAttributes, true)
                // Holds wake and Wi-Fi locks while playing, so network streams keep loading with
                // the screen off.
                setWakeMode(C.WAKE_MODE_NETWORK)
                repeatMode = Player.REPEAT_MODE_OFF

                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                val dur = duration
                                // The seek bar works in milliseconds. An unknown duration
                                // (negative C.TIME_UNSET) falls back to a max of 100 until the
                                // progress loop learns the real length.
                                seekBar.max = if (dur > 0) dur.toInt() else 100
                                seekBar.isEnabled = true
                                preparedCallback?.call(this@apply)
                            }

                            // Rewind the bar visually; the player position itself is left at the
                            // end until start() seeks back to the beginning.
                            Player.STATE_ENDED -> {
                                updatePlayPauseIcon(false)
                                seekBar.progress = 0
                                stopProgressTimer()
                            }
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        updatePlayPauseIcon(isPlaying)
                        // The poller runs only while playing, so pauses, errors and buffering
                        // stalls all stop it.
                        if (isPlaying) startProgressTimer() else stopProgressTimer()
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("PlayerBar", "ExoPlayer Error: ${error.errorCodeName}, Msg: ${error.message}")
                        // The error text replaces the title label, so a later download click
                        // reports that text as the title.
                        title.text = "播放错误: ${error.message}"
                        updatePlayPauseIcon(false)
                        stopProgressTimer()
                    }
                })
            }
    }

    private fun setupControls() {
        playPauseBtn.setOnClickListener {
            exoPlayer?.let {
                // Calls start() rather than play() so that an ended track restarts from zero.
                if (it.isPlaying) it.pause() else start()
            }
        }

        downloadBtn.setOnClickListener {
            runCatching {
                downloadListener?.onDownloadClick(createCurrentMusicObj())
            }.onFailure {
                // Failures, including exceptions thrown by the listener, reach the activity's
                // sendError only when the context is a LuaActivity; otherwise they are dropped.
                if (context is LuaActivity) {
                    (context as LuaActivity).sendError("下载失败", it as Exception)
                }
            }
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserDragging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserDragging = false
                seekBar?.let {
                    // max was set from the duration, so progress is already a position in
                    // milliseconds.
                    exoPlayer?.seekTo(it.progress.toLong())
                }
            }
        })
    }

    fun load(path: String) {
        // After detaching, the player is null, so load() returns without doing anything.
        val player = exoPlayer ?: return
        try {
            currentPath = path
            // Resets the bar before the new item loads; the STATE_READY handler enables it again.
            seekBar.isEnabled = false
            seekBar.progress = 0
            seekBar.secondaryProgress = 0

            player.apply {
                setMediaItem(MediaItem.fromUri(path))
                prepare()
                // Playback begins as soon as the player is ready when startOnPrepared is true;
                // otherwise the track waits for start().
                playWhenReady = startOnPrepared
            }
        } catch (e: Exception) {
            e.printStackTrace()
            title.text = "加载失败"
        }
    }

    fun start() = exoPlayer?.run {
        // play() alone does nothing once the track has ended, so go back to its start first.
        if (playbackState == Player.STATE_ENDED) seekTo(0)
        play()
    }
    fun pause() = exoPlayer?.pause()
    fun stop() {
        // Clearing the items means a new load() is needed before anything can play again.
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
    }

    /**
     * Position is in milliseconds, the same scale the seek bar uses.
     */
    fun seekTo(position: Int) = exoPlayer?.seekTo(position.toLong())

    internal fun startProgressTimer() {
        // Cancels any running loop first, so only one poller updates the bar.
        stopProgressTimer()
        progressJob = scope.launch {
            while (isActive) {
                // A released player ends the loop.
                val player = exoPlayer ?: break
                if (player.isPlaying && !isUserDragging) {
                    val current = player.currentPosition
                    val duration = player.duration

                    // Picks up a duration that was unknown at STATE_READY, replacing the fallback
                    // max of 100.
                    if (duration > 0 && seekBar.max != duration.toInt()) {
                        seekBar.max = duration.toInt()
                    }

                    seekBar.progress = current.toInt()
                    // Secondary progress shows how far buffering has got ahead of playback.
                    seekBar.secondaryProgress = player.bufferedPosition.toInt()
                }
                delay(250)
            }
        }
    }

    internal fun stopProgressTimer() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * A null player gives 0 and an unknown duration is negative, and both format as 00:00; for
     * example, 125000 ms gives 02:05.
     */
    fun getCurrentPosition(): String = formatTime(exoPlayer?.currentPosition ?: 0)
    fun getDuration(): String = formatTime(exoPlayer?.duration ?: 0)

    fun setTitleText(text: String) {
        title.text = text
    }

    fun setAuthorText(text: String) {
        author.text = text
    }

    fun setTitleTextColor(color: Int) {
        title.setTextColor(color)
    }

    fun setTitleTextSize(size: Float) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun setAuthorTextColor(color: Int) {
        author.setTextColor(color)
    }

    fun setAuthorTextSize(size: Float) {
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun setIcon(url: String) {
        Coil.imageLoader(icon.context).enqueue(
            ImageRequest.Builder(icon.context)
                .data(url)
                .target(icon)
                .transformations(RoundedCornersTransformation(16f))
                .placeholder(R.drawable.empty_music)
                .error(R.drawable.empty_music)
                .build()
        )
    }

    fun setIconBitmap(bitmap: Bitmap) {
        Coil.imageLoader(icon.context).enqueue(
            ImageRequest.Builder(icon.context)
                .data(bitmap)
                .target(icon)
                .transformations(RoundedCornersTransformation(16f))
                .placeholder(R.drawable.empty_music)
                .error(R.drawable.empty_music)
                .build()
        )
    }

    fun setIconSize(size: Int) {
        // The size is in pixels; assigning layoutParams again requests a layout pass with the new
        // size.
        icon.layoutParams = icon.layoutParams.apply {
            width = size
            height = size
        }
    }

    fun setButtonTint(color: Int) {
        val tint = ColorStateList.valueOf(color)
        playPauseBtn.backgroundTintList = tint
        downloadBtn.backgroundTintList = tint
    }

    fun setButtonIconColor(color: Int) {
        val tint = ColorStateList.valueOf(color)
        playPauseBtn.iconTint = tint
        downloadBtn.iconTint = tint
    }

    fun setOnDownloadClickListener(listener: OnDownloadClickListener?) {
        downloadListener = listener
    }

    /**
     * Colours the inner container instead of this LinearLayout itself.
     */
    override fun setBackgroundColor(color: Int) {
        container.setBackgroundColor(color)
    }

    private fun createCurrentMusicObj(): Music = Music(
        path = currentPath,
        duration = exoPlayer?.duration ?: 0,
        author = author.text.toString(),
        title = title.text.toString()
    )

    /**
     * Minutes are not wrapped into hours: 3725000 ms gives 3725 s, which is 62 minutes and 5
     * seconds, shown as 62:05.
     */
    private fun formatTime(mill: Long): String {
        if (mill <= 0) return "00:00"
        val seconds = mill / 1000
        val min = seconds / 60
        val sec = seconds % 60
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec)
    }

    private fun updatePlayPauseIcon(playing: Boolean) {
        val resId = if (playing) {
            R.drawable.pause
        } else {
            R.drawable.play_arrow
        }
        playPauseBtn.setIconResource(resId)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling the scope stops the progress loop and prevents new ones. Releasing frees the
        // player, and setting it to null turns every later playback call into a no-op.
        scope.cancel()
        exoPlayer?.release()
        exoPlayer = null
    }
}
