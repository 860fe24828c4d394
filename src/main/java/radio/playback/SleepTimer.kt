/*
 * A single process-wide sleep timer. start cancels any earlier timer, records the end time and
 * posts a stop task on the main looper. When that task fires, it clears the timer and sends the
 * stop-playback action to RadioService.
 */
package radio.playback

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.garrorel.animeradio.service.RadioService
import java.util.concurrent.atomic.AtomicBoolean

/** Stops playback when the chosen time is up. */
object SleepTimer {

    @JvmField
    val running = AtomicBoolean(false)

    /** When playback stops, in ms since the epoch; 0 when no timer runs. */
    @JvmField
    var endTime = 0L

    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null

    private val stopTask = Runnable {
        // If start was never called, no context is held and nothing is stopped.
        val ctx = context ?: return@Runnable
        cancel()
        ctx.startService(Intent(ctx, RadioService::class.java).setAction(RadioService.stopPlaybackAction))
    }

    fun start(context: Context, durationMs: Long) {
        cancel()
        // The application context is kept so that the timer outlives the screen that started it.
        this.context = context.applicationContext
        endTime = System.currentTimeMillis() + durationMs
        running.set(true)
        handler.postDelayed(stopTask, durationMs)
    }

    fun cancel() {
        handler.removeCallbacks(stopTask)
        running.set(false)
        endTime = 0
    }
}
