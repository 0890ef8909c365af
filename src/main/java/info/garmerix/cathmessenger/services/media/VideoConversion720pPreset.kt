package info.garmerix.cathmessenger.services.media

import android.media.MediaCodecInfo
import android.media.MediaFormat

import net.ypresto.androidtranscoder.format.MediaFormatStrategy

import kotlin.math.min
import kotlin.math.roundToInt

private const val TARGET_SHORTER_SIDE = 720
private const val FRAME_RATE = 30
private const val I_FRAME_INTERVAL_SECONDS = 3

/**
 * Re-encodes video as H.264 at the given bitrate, scaled down so the shorter side is at most 720
 * pixels (aspect ratio kept, never scaled up). Audio is passed through unchanged.
 */
class VideoConversion720pPreset(private val bitrate: Int) : MediaFormatStrategy {

    override fun createVideoOutputFormat(inputFormat: MediaFormat): MediaFormat? {
        val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val scale = min(1.0, TARGET_SHORTER_SIDE.toDouble() / min(width, height))

        // Encoders expect even dimensions.
        val outputWidth = (width * scale).roundToInt() and 1.inv()
        val outputHeight = (height * scale).roundToInt() and 1.inv()

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputWidth, outputHeight)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        return format
    }

    // Null keeps the audio track as it is.
    override fun createAudioOutputFormat(inputFormat: MediaFormat): MediaFormat? = null
}
