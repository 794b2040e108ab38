/*
 * Action that opens the player aspect choice on the activity.
 */
package com.brabevex.player

internal class ChoosePlayerAspectAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() = activity.choosePlayerAspect()
}
