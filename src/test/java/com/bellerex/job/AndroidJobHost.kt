package com.bellerex.job

import android.app.job.JobScheduler
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobApi
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The platform's part for android-job under Robolectric, whose JobScheduler only records the jobs
 * it is given: runs them as PlatformJobService.onStartJob does.
 */
object AndroidJobHost {

    /**
     * Robolectric makes a new application for each test, but android-job keeps its first JobManager
     * and its cached JobScheduler proxy: make them afresh for this application, as
     * WinksApplication.onCreate does.
     */
    fun reset() {
        JobApi.values().forEach { it.invalidateCachedProxy() }
        JobManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        JobManager.create(RuntimeEnvironment.getApplication()).addJobCreator(WinksJobsCreator())
    }

    /** The tags of the job requests android-job keeps. */
    fun scheduledTags(): List<String> = JobManager.instance().allJobRequests.map { it.tag }

    /** Runs each job of [tag] handed to JobScheduler on android-job's executor, waiting for each; a finished one-off job leaves the scheduler. */
    fun runScheduledJobs(tag: String): List<Job.Result> {
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)
        val service = Robolectric.setupService(PlatformJobService::class.java)
        return scheduler.allPendingJobs.filter { JobManager.instance().getJobRequest(it.id)?.tag == tag }.mapNotNull { info ->
            if (!info.isPeriodic) scheduler.cancel(info.id)
            val common = JobProxy.Common(service, JobCat("AndroidJobHost"), info.id)
            common.getPendingRequest(true, true)?.let { common.executeJobRequest(it) }
        }
    }
}
