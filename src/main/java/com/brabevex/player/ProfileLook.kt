/*
 * Stores and draws each profile's look: an avatar picked from a fixed catalogue and an optional
 * display name. Values are saved in one private SharedPreferences file, under a base key built by
 * key() from a profile id and a main/kids flag. Readers and writers add ":avatar" or ":name" to
 * that base. Only the avatar's position in AVATARS is stored, so reads turn that index back into
 * an Avatar and give null when it is missing or out of range. imageDrawable and circle build the
 * circular images for an avatar or a plain colour, with an optional white ring to mark the
 * selected one.
 */
package com.brabevex.player

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

/**
 * Look visual de cada perfil: avatar + nombre opcional. Se guarda por perfil
 * (id del perfil familiar + main/kids).
 */
object ProfileLook {
    /**
     * Name of the single preferences file that holds every profile's avatar index and name.
     */
    private const val PREFS = "m327_profile_look"
    /**
     * save trims a name and then cuts it to this many characters; for example "  Superheroe Azul
     * " trims to 15 characters and is stored as "Superheroe Azu".
     */
    const val MAX_NAME = 14

    // Cada avatar es una imagen (drawable) con emoji vacio y un color de fondo.
    // El ID estable de un avatar es su indice en AVATARS (los perfiles guardan el indice).
    data class Avatar(val emoji: String, val color: Int, val image: Int = 0)

    /**
     * A profile keeps only its position in this list, so new avatars must go at the end. Removing
     * or reordering entries changes what existing profiles show, and an index past the end, such
     * as 73, reads back as null. Every entry has an empty emoji and the same colour, so the
     * avatar's look comes from its image resource.
     */
    val AVATARS = listOf(
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_panda_astronauta),   // 0
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_dino_futbol),        // 1
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_unicornio_dj),       // 2
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_robot_gamer),        // 3
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_zorro_explorador),   // 4
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_pinguino_hielo),     // 5
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_gatito_mago),        // 6
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_perrito_bombero),    // 7
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_dragon_bebe),        // 8
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_pulpo_pirata),       // 9
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_leon_rey),           // 10
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_conejo_ninja),       // 11
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_monstruo_peludo),    // 12
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_princesa_hielo),     // 13
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_nina_superheroe),    // 14
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_nino_astronauta),    // 15
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_droide_astromecanico), // 16
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_alien),              // 17
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_caballero_espacial), // 18
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_caballera_espacial), // 19
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_soldado_galactico),  // 20
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_piloto_estelar),     // 21
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_cazarrecompensas),   // 22
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_droide_dorado),      // 23
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_alien_desierto),      // 24
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_maestro_alien),       // 25
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_lord_oscuro),         // 26
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_contrabandista),      // 27
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_princesa_rebelde),    // 28
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_pirata),              // 29
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_caballero),           // 30
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_vikinga),             // 31
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_detective),           // 32
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_hechicero),           // 33
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_heroe_rayo),          // 34
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_ciborg),              // 35
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_vampiro),             // 36
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_zombi),               // 37
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_vaquero),             // 38
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_samurai),             // 39
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_chef),                // 40
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_rockero),             // 41
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_futbolista),          // 42
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_agente_secreto),      // 43
        // LIVE
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_01),             // 44
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_02),             // 45
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_03),             // 46
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_04),             // 47
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_05),             // 48
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_06),             // 49
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_07),             // 50
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_08),             // 51
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_09),             // 52
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_10),             // 53
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_11),             // 54
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_12),             // 55
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_13),             // 56
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_14),             // 57
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_15),             // 58
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_16),             // 59
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_17),             // 60
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_18),             // 61
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_19),             // 62
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_20),             // 63
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_21),             // 64
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_22),             // 65
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_23),             // 66
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_24),             // 67
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_25),             // 68
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_26),             // 69
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_27),             // 70
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_28),             // 71
        Avatar("", 0xFF1F1530.toInt(), R.drawable.av_live_29),             // 72
    )

    // Orden de presentacion: los indices naturales de AVATARS.
    val DISPLAY_ORDER: List<Int> = AVATARS.indices.toList()

    /**
     * Goes through applicationContext, so callers passing an Activity or another Context all reach
     * the same preferences file.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank id, whether empty or only spaces, falls back to "legacy". For example key("", true)
     * gives "legacy:kids" and key("abc", false) gives "abc:main". The parentheses make ifBlank act
     * on the id alone before the suffix is added.
     */
    fun key(profileId: String, kids: Boolean): String =
        (profileId.ifBlank { "legacy" }) + if (kids) ":kids" else ":main"

    /**
     * An unset entry reads as -1, and getOrNull turns -1, or any index outside AVATARS, into null,
     * not an exception.
     */
    fun avatar(ctx: Context, key: String): Avatar? =
        AVATARS.getOrNull(prefs(ctx).getInt("$key:avatar", -1))

    /**
     * Takes the index from FamilyProfiles' active profile, not from this file's preferences. An
     * out-of-range index still gives null.
     */
    fun activeAvatar(ctx: Context): Avatar? =
        AVATARS.getOrNull(FamilyProfiles.active(ctx).avatar)

    /**
     * Returns the raw stored value without checking it against AVATARS; -1 means nothing has been
     * saved for this key.
     */
    fun avatarIndex(ctx: Context, key: String): Int =
        prefs(ctx).getInt("$key:avatar", -1)

    /**
     * An unset name gives "", and the elvis covers the nullable String that getString returns.
     */
    fun name(ctx: Context, key: String): String =
        prefs(ctx).getString("$key:name", "") ?: ""

    /**
     * Both values go through one editor, so they are committed together. apply() updates the
     * in-memory preferences at once and writes to disk in the background. avatarIndex is not
     * checked here; a bad index is stored and later reads as null through avatar().
     */
    fun save(ctx: Context, key: String, avatarIndex: Int, name: String) {
        prefs(ctx).edit()
            .putInt("$key:avatar", avatarIndex)
            .putString("$key:name", name.trim().take(MAX_NAME))
            .apply()
    }

    /** Borra el look de un perfil (variantes main y kids). */
    fun delete(ctx: Context, profileId: String) {
        // One editor collects all four removals so they are applied together.
        val editor = prefs(ctx).edit()
        // Covers both variants. For profile "abc" it removes abc:main:avatar, abc:main:name,
        // abc:kids:avatar and abc:kids:name; removing keys that were never set does nothing.
        for (kids in listOf(false, true)) {
            val base = key(profileId, kids)
            editor.remove("$base:avatar").remove("$base:name")
        }
        editor.apply()
    }

    /**
     * La imagen del avatar recortada en circulo. selected=true suma un anillo blanco.
     */
    fun imageDrawable(ctx: Context, res: Int, sizePx: Int, selected: Boolean = false, density: Float = 1f): Drawable {
        // Tamanos pequenos se decodifican a media resolucion.
        val opts = BitmapFactory.Options().apply {
            // An inSampleSize of 2 decodes at half the width and half the height, a quarter of the
            // pixels. The limit is inclusive, so sizePx 128 is halved and 129 is decoded at full
            // size.
            inSampleSize = if (sizePx <= 128) 2 else 1
        }
        val bmp = BitmapFactory.decodeResource(ctx.resources, res, opts)
        // Crops the decoded bitmap to a circle; antialiasing smooths its edge.
        val circle = RoundedBitmapDrawableFactory.create(ctx.resources, bmp).apply {
            isCircular = true
            setAntiAlias(true)
        }
        // Unselected avatars get the bare circle with no extra layer.
        if (!selected) return circle
        // The ring has a transparent fill so only its stroke covers the image below.
        val ring = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            // The stroke width is 4 dp turned into pixels and truncated; density 2.75 gives 11 px,
            // and the default density of 1 gives 4 px.
            setStroke((4 * density).toInt(), Color.WHITE)
        }
        // LayerDrawable draws in array order, so the ring is painted over the image and both fill
        // the same bounds.
        return LayerDrawable(arrayOf(circle, ring))
    }

    /**
     * Circulo (drawable) del color dado.
     * selected=true agrega un anillo blanco.
     */
    fun circle(color: Int, selected: Boolean = false, density: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            // Uses the same ring width as imageDrawable, 4 times density truncated, so selected
            // colour circles and selected images look alike.
            if (selected) setStroke((4 * density).toInt(), Color.WHITE)
        }
}
