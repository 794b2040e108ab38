/*
 * Rebuilds the categories, reapplies the channel filters, then focuses the selected category,
 * always in that order.
 */
package com.brabevex.player

internal class CategoryFocusAction(
    private val activity: ChannelsActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.rebuildCategories()
        activity.applyFilters()
        activity.categoryAdapter.focusCategory(activity.selectedCategory)
    }
}
