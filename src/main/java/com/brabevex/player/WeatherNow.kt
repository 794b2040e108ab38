/*
 * Holds one weather reading: Fahrenheit temperature, emoji glyph, label resource and city.
 */
package com.brabevex.player

data class WeatherNow(val tempF: Int, val glyph: String, val labelRes: Int, val city: String)
