package radio.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import radio.preferences.PreferencesHolder

/** Schedules the Google Drive sync, once Google sync is on for an account. */
object SyncScheduler {

    const val JOB_ID = 7301

    /** The sync runs when the delay has passed and a network is there; a new schedule replaces the one before. */
    @JvmStatic
    fun schedule(context: Context, delayMs: Long) {
        val prefs = PreferencesHolder.prefs
        if (!prefs.getBoolean("prefs_sync_google_enabled", false) || PreferencesHolder.getGoogleAccount() == null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, SyncJobService::class.java))
            .setMinimumLatency(delayMs)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        context.getSystemService(JobScheduler::class.java).schedule(job)
    }
}

/**
 * Runs the scheduled sync. The transfer itself goes through the Google Drive API, which this build
 * doesn't have (see README): the job ends at once.
 */
class SyncJobService : JobService() {
    override fun onStartJob(params: JobParameters) = false

    override fun onStopJob(params: JobParameters) = false
}
