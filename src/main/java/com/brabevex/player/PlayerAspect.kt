/*
 * The three aspect modes a player can use; PlayerPreferences stores them by name, defaulting to
 * ZOOM.
 */
package com.brabevex.player

enum class PlayerAspect { FIT, ZOOM, FILL }
