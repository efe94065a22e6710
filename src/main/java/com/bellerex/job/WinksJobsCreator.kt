package com.bellerex.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

/**
 * Creates a new instance of [Job] depending on the tag
 */

class WinksJobsCreator : JobCreator {
    /**
     * Tags not matched here return null, and the library then creates no job for them.
     */
    override fun create(tag: String): Job? {
        if (tag == WinksJobs.USERS_FETCH.name) {
            return FetchUsersJob()
        } else if (tag == WinksJobs.LOCATION.name) {
            return LocationJob()
        }

        return null
    }
}
