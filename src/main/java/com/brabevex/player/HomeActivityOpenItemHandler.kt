/*
 * Function object forwarding a selected media item to the activity's open method.
 */
package com.brabevex.player

class HomeActivityOpenItemHandler(
    private val activity: HomeActivity,
) : (MediaItemX) -> Unit {
    override fun invoke(item: MediaItemX) {
        activity.open(item)
    }
}
