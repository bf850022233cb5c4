package com.telvono.app.background

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.telvono.app.core.SubscriptionRefresher
import com.telvono.app.core.net.DownloadCancellation
import com.telvono.app.core.net.SubscriptionDeviceId
import com.telvono.app.core.storage.LibraryRepository
import kotlin.concurrent.thread

/** Keeps a periodic background refresh of stale subscriptions scheduled while auto-update is on. */
object SubscriptionUpdateScheduler {
    const val JOB_ID = 4201
    private const val PERIOD_MS = 6 * 60 * 60 * 1000L

    fun sync(context: Context, enabled: Boolean) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (!enabled) {
            scheduler.cancel(JOB_ID)
            return
        }
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, SubscriptionUpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build(),
        )
    }
}

/** Runs [SubscriptionRefresher] off the main thread; a stop cancels the downloads. */
class SubscriptionUpdateJobService : JobService() {
    private var cancellation: DownloadCancellation? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val control = DownloadCancellation().also { cancellation = it }
        thread(name = "Telvono-Subscription-Update") {
            // A failed or cancelled run waits for the next period.
            runCatching {
                SubscriptionRefresher(LibraryRepository.get(this), SubscriptionDeviceId.fromContext(this)).refreshStale(control)
            }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        cancellation?.cancel()
        return true
    }
}
