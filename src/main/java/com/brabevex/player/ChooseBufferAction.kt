/*
 * Action that opens the buffer choice on the activity.
 */
package com.brabevex.player

private class ChooseBufferAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() = activity.chooseBuffer()
}
