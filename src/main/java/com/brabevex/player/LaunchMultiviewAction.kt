/*
 * Action that launches multiview from the activity.
 */
package com.brabevex.player

internal class LaunchMultiviewAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() = activity.launchMultiview()
}
