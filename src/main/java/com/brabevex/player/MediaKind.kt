/*
 * The three kinds of catalog entry. Stores and keys keep a kind by its name, so the names must not
 * change.
 */
package com.brabevex.player

enum class MediaKind { LIVE, MOVIE, SERIES }
