// Stand-in for android-transcoder's MediaTranscoder (net.ypresto.androidtranscoder), which Maven Central
// does not serve. No video codec runs here, so it does not re-encode: it copies the input file to the
// output on a background thread, leaving the format strategy unapplied, and reports progress and the
// outcome to the listener on the main thread.
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class MediaTranscoder {

    public interface Listener {
        /** @param progress from 0 to 1 */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private static final MediaTranscoder INSTANCE = new MediaTranscoder();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        return INSTANCE;
    }

    public void transcodeVideo(final String inPath, final String outPath, final MediaFormatStrategy outFormatStrategy,
                               final Listener listener) {
        new Thread(() -> {
            try (InputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
                long total = Math.max(1, new File(inPath).length()), copied = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    final double progress = Math.min(1.0, copied / (double) total);
                    int percent = (int) (progress * 100);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(() -> listener.onTranscodeProgress(progress));
                    }
                }
            } catch (final Exception e) {
                mainHandler.post(() -> listener.onTranscodeFailed(e));
                return;
            }
            mainHandler.post(listener::onTranscodeCompleted);
        }).start();
    }
}
