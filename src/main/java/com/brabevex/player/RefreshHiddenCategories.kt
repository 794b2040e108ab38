/*
 * Rereads this section's hidden categories, clears the selection if it is now hidden, then
 * reloads.
 */
package com.brabevex.player

fun CatalogActivity.refreshHiddenCategories() {
            val newlyHidden = CategoryPrefs.hiddenIds(this, prefsKind(sectionKind()))
            if (selectedCategory in newlyHidden) selectedCategory = ""
            hiddenShown = CategoryPrefs.hiddenIds(this, prefsKind(sectionKind()))
            load()
        
}
