/*
 * Predicate object that marks a channel as adult when ParentalControl.isAdultName accepts its
 * name.
 */
package com.brabevex.player

import kotlin.jvm.internal.Lambda

internal object AdultLooseMatcher : Lambda<Boolean>(1), Function1<Channel, Boolean> {
    override fun invoke(channel: Channel): Boolean {
        return ParentalControl.isAdultName(channel.name)
    }
}
