/*
 * Lists the app's schedulable background jobs; each constant builds and schedules a JobRequest
 * tagged with its own name, so the job creator can map the tag back to a Job class. startJob
 * returns the scheduled job id, which stopJob takes to cancel that job.
 */
package com.bellerex.job

import android.content.Context

import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import java.util.concurrent.TimeUnit

enum class WinksJobs {
    USERS_FETCH {
        override fun startJob(bundle: PersistableBundleCompat?): Int {
            // Runs every 15 minutes, only while connected; setUpdateCurrent replaces an already
            // scheduled job with the same tag instead of adding a second one, and setPersisted
            // keeps it across reboots. The bundle is ignored.
            return JobRequest.Builder(name)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build().schedule()
        }


    }, PLACES_FETCH {
        override fun startJob(bundle: PersistableBundleCompat?): Int {
            // Same settings as USERS_FETCH but repeating daily.
            return JobRequest.Builder(name)
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build().schedule()
        }


    }, LOCATION {
        override fun startJob(bundle: PersistableBundleCompat?): Int {
            // A one-off job run within 1 to 1000 ms once connected, carrying the extras that
            // LocationJob reads; a newer request replaces a pending one.
            return JobRequest.Builder(name)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .setExecutionWindow(1, 1000)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setExtras(bundle)
                    .build().schedule()
        }


    };

    abstract fun startJob(bundle: PersistableBundleCompat?): Int

    companion object {


        fun stopJob(context: Context, jobId: Int) {
            // Cancels by the id that startJob returned.
            JobManager.create(context.applicationContext).cancel(jobId)
        }

    }
}
