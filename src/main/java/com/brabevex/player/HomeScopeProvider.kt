/*
 * Builds a scope for Home loads that keeps the lifecycle scope's context but uses homeJobs as its
 * Job.
 */
package com.brabevex.player

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

/**
 * Load scope for HomeActivity: the lifecycle scope PLUS [HomeActivity.homeJobs],
 * so a cancelled load scope doesn't cancel the whole activity.
 */
private class HomeScopeProvider(private val activity: HomeActivity) : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        // The plus lets homeJobs replace the lifecycle Job, so cancelling this scope cancels
        // homeJobs only.
        return CoroutineScope(activity.lifecycleScope.coroutineContext + activity.homeJobs)
    }
}
