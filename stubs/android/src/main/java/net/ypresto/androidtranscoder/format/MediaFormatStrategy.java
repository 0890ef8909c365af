// Stand-in for android-transcoder's format strategy (net.ypresto.androidtranscoder), which Maven Central
// does not serve. A strategy picks the output format for each track; null keeps a track as it is.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
