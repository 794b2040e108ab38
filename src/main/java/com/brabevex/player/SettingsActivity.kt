// Shell: completed by the settings issue.
package com.brabevex.player

import com.brabevex.player.databinding.ActivitySettingsBinding

class SettingsActivity : LocalizedActivity() {
    internal lateinit var b: ActivitySettingsBinding

    internal fun cacheSizeLabel(): CharSequence = ""

    internal fun updateHiddenCategoriesValue() {}

    internal fun updateParentalValue() {}

    internal fun requestNewPin() {}
}
