/*
 * Predicate object that marks a channel as adult when ParentalControl.isAdultName accepts its
 * name.
 */
package com.brabevex.player

internal object AdultLooseMatcher : Function1<Channel, Boolean> {
    override fun invoke(channel: Channel): Boolean {
        return ParentalControl.isAdultName(channel.name)
    }
}
