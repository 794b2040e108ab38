/*
 * Holds a private predicate that accepts only regular files, not directories.
 */
package com.brabevex.player

import java.io.File

internal val IsFileFilter: (File) -> Boolean = { it.isFile }
