/*
 * Callable action that moves focus back to the activity's current top tab.
 */
package com.brabevex.player

class HomeActivityFocusTopTabAction(
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        activity.focusCurrentTopTab()
    }
}
