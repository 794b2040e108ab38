/*
 * Function object passing an item on to the activity's preview scheduling.
 */
package com.brabevex.player

class HomeActivitySchedulePreviewHandler(
    private val activity: HomeActivity,
) : (MediaItemX) -> Unit {
    override fun invoke(item: MediaItemX) {
        activity.schedulePreview(item)
    }
}
