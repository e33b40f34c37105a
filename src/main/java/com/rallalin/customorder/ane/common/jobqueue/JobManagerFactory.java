/*
 * Builds a job-queue JobManager for an Android context, using the library's default Configuration
 * built from that same context; each call makes a new manager.
 */
package com.rallalin.customorder.ane.common.jobqueue;

import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

/**
 * Builds the SDK's {@link JobManager}.
 */
public final class JobManagerFactory {

    private JobManagerFactory() {
    }

    public static JobManager create(Context context) {
        return new JobManager(context, new Configuration.Builder(context).build());
    }
}
