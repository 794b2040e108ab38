/*
 * Immutable profile record: id, name, avatar int and kids flag.
 */
package com.brabevex.player

data class FamilyMember(val id: String, val name: String, val avatar: Int, val kids: Boolean)
