/*
 * Runs the unhide before refreshing the displayed value, so the refreshed label sees the restored
 * categories.
 */
package com.brabevex.player

/** Restaura las categorías elegidas y refresca el valor mostrado. */
internal class UnhideChosen(
    private val activity: SettingsActivity,
    private val chosen: List<CategoryPrefs.Hidden>,
) : () -> Unit {
    override fun invoke() {
        CategoryPrefs.unhide(activity, chosen)
        activity.updateHiddenCategoriesValue()
    }
}
