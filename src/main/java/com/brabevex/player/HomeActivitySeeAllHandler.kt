/*
 * Function object forwarding a rail's see-all request to the activity.
 */
package com.brabevex.player

class HomeActivitySeeAllHandler(
    private val activity: HomeActivity,
) : (Rail) -> Unit {
    override fun invoke(rail: Rail) {
        activity.openSeeAll(rail)
    }
}
