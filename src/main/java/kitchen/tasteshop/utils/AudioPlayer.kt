package kitchen.tasteshop.utils

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.net.Uri
import java.io.FileDescriptor
import java.lang.ref.WeakReference

/**
 * Plays the cooking voice prompts (a step's voice, the countdown assets) one at a time: a new prompt
 * stops the one still playing. The step video gives up its audio focus first, so the prompt does not
 * pause it.
 */
object AudioPlayer {

    var mediaPlayer: MediaPlayer? = null
    private var videoPlayer: WeakReference<JCVideoPlayerAK>? = null

    fun setVideoPlayer(player: JCVideoPlayerAK) {
        videoPlayer = WeakReference(player)
    }

    /** A cached voice is a local file and is prepared at once; any other is streamed. */
    fun playVoice(isCached: Boolean, url: String, context: Context) {
        val player = newPlayer()
        player.setDataSource(context, Uri.parse(url))
        if (isCached) {
            player.prepare()
            player.start()
        } else {
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        }
    }

    fun playAsset(fd: FileDescriptor, afd: AssetFileDescriptor, context: Context) {
        val player = newPlayer()
        player.setDataSource(fd, afd.startOffset, afd.length)
        player.prepare()
        player.start()
    }

    fun stop() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun newPlayer(): MediaPlayer {
        stop()
        videoPlayer?.get()?.releaseAudioFocus()
        val player = MediaPlayer()
        player.setOnCompletionListener {
            if (mediaPlayer === it) stop()
        }
        mediaPlayer = player
        return player
    }
}
