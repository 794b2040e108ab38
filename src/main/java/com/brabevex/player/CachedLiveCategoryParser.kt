/*
 * Delegates each JsonReader to the held XtreamApi's parseCategory, returning one Category.
 */
package com.brabevex.player

import android.util.JsonReader

internal class CachedLiveCategoryParser(private val api: XtreamApi) : (JsonReader) -> Category? {
    override fun invoke(reader: JsonReader): Category? = api.parseCategory(reader)
}
