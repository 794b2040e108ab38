/*
 * Action that opens the buffer choice on the activity.
 */
package com.brabevex.player

internal class ChooseBufferAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() = activity.chooseBuffer()
}
