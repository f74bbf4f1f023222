/*
 * Wraps one MediaRecorder session. start() opens a timestamped file and begins recording, the
 * caller polls elapsedMs() and amplitude() while it runs, and then stop() hands the file on or
 * cancel() deletes it. recorder is non-null only between a successful start and the next stop, and
 * amplitude() and stop() both test it.
 */
package app.valbevo.data

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File

/**
 * Records the microphone to an AAC file in MPEG-4 in the cache dir, for upload as voice.m4a.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * Taken from monotonic elapsedRealtime, not the wall clock: started at 10_000 and read at
     * 12_500, elapsedMs() gives 2500.
     */
    private var startedAt = 0L

    /** Starts recording; null when the recorder can't start. */
    fun start(): File? {
        val f = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION") val r = MediaRecorder()
        return try {
            // Created up front, so a recorder that writes nothing still hands a file on.
            f.createNewFile()
            // MediaRecorder takes source, then format, then encoder, then output file, all before
            // prepare().
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            recorder = r; file = f; startedAt = SystemClock.elapsedRealtime()
            f
        } catch (e: Exception) {
            // On any failure the recorder is released and the empty file removed; the fields keep
            // their old values.
            r.release(); f.delete()
            null
        }
    }

    fun elapsedMs(): Long = SystemClock.elapsedRealtime() - startedAt

    /** The recorder's max amplitude since the last call. */
    fun amplitude(): Int = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)

    /** Finishes the recording; the file, or null when there is none. */
    fun stop(): File? {
        val r = recorder ?: return null
        recorder = null
        // stop() throws when no audio was captured. The error is dropped so that release still
        // runs and the file is still returned.
        runCatching { r.stop() }
        r.release()
        return file
    }

    /** Stops and deletes the file. */
    fun cancel() {
        stop()?.delete()
        file = null
    }
}
