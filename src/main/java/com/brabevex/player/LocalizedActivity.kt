/*
 * Base of every screen: shows the interface in the language saved in PlayerPreferences ("es" or
 * "en"), whatever the device language is. The language is applied when the activity's context is
 * attached, so a screen that saves another language and calls recreate() shows it at once.
 */
package com.brabevex.player

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

open class LocalizedActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(Locale(PlayerPreferences.interfaceLanguage(newBase)))
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }
}
