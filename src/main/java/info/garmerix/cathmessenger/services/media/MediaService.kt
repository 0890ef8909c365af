package info.garmerix.cathmessenger.services.media

// 40 MiB
const val ACCEPTED_VIDEO_FILE_SIZE_WITHOUT_TRANSCODING = 41943040
/**
 * 120000 milliseconds is two minutes of video.
 */
const val MAX_ACCEPTED_VIDEO_FILE_LENGTH_MILLIS = 120000
