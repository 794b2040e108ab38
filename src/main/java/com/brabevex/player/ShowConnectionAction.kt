/*
 * Action that shows connection details on the activity.
 */
package com.brabevex.player

internal class ShowConnectionAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() = activity.showConnection()
}
