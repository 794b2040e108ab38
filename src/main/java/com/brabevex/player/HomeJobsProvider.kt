/*
 * Creates the parent Job for Home's loads, tied to the activity lifecycle so its children end when
 * the lifecycle scope does.
 */
package com.brabevex.player

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Supplies [HomeActivity.homeJobs]: a SupervisorJob parented to the lifecycle
 * scope's Job. Being supervised, one failed child coroutine can't cancel its
 * siblings.
 */
private class HomeJobsProvider(private val activity: HomeActivity) : () -> CompletableJob {
    override fun invoke(): CompletableJob {
        // If the context has no Job, the parent is null and the SupervisorJob is not tied to the
        // lifecycle.
        return SupervisorJob(activity.lifecycleScope.coroutineContext[Job])
    }
}
