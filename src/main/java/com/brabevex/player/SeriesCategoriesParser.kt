/*
 * Wraps the API's category parser as a function reading one JSON category.
 */
package com.brabevex.player

import android.util.JsonReader

internal class SeriesCategoriesParser(
    private val api: XtreamApi,
) : (JsonReader) -> Category? {
    override fun invoke(reader: JsonReader): Category? = api.parseCategory(reader)
}
