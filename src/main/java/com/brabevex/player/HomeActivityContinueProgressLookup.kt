/*
 * Looks up saved progress for an item under its kind-and-id key, returning null when nothing is
 * stored.
 */
package com.brabevex.player

class HomeActivityContinueProgressLookup(
    private val activity: HomeActivity,
) : (MediaItemX) -> SavedProgress? {
    override fun invoke(item: MediaItemX): SavedProgress? {
        return activity.continueProgress[activity.progressKey(item.kind, item.id)]
    }
}
