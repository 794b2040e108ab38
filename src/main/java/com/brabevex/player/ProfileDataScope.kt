/*
 * Gives each service profile and family member its own SharedPreferences names and cache
 * directory, and keeps a screen opened under one profile from reading or writing another's data. A
 * Ticket records the service id, member id and generation counter, read together under the
 * FamilyProfiles lock. changed() bumps the generation, so every older ticket stops matching.
 * Lifecycle callbacks bind each Activity to the ticket current at its creation, and personalStore
 * returns prefs only while that binding still matches. Erasing, deleting and legacy migration all
 * use the same store list and directory layout.
 */
package com.brabevex.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import java.io.File
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/** Per-profile preference and cache namespaces. */
object ProfileDataScope {
    /**
     * hasLegacyKids, eraseMember and migrateLegacy all walk this list, so a per-member store left
     * out here is never erased or migrated.
     */
    private val stores = listOf(
        "m327_favs",
        "m327_playback_progress",
        "m327_watch_history",
        "m327_channel_history",
    )

    /**
     * Ticket equality includes this value, so after changed() every captured ticket differs from a
     * fresh capture, even with the same service and member.
     */
    private val generation = AtomicLong()

    data class Ticket(
        val service: String,
        val member: String,
        internal val generation: Long,
    )

    /**
     * Weak keys let finished Activities drop out without explicit removal; reads and writes happen
     * under the FamilyProfiles monitor.
     */
    private val owners = WeakHashMap<Activity, Ticket>()
    private var observing = false

    /**
     * For example, base "m327_favs" with a blank id gives "m327_favs_legacy", and with "abc" gives
     * "m327_favs_abc".
     */
    fun prefsName(base: String, profileId: String = Session.profileId): String =
        "${base}_${profileId.ifBlank { "legacy" }}"

    /** Registers a lifecycle tracker that binds each new Activity to the current ticket. */
    internal fun observeActivityOwners(ctx: Context) = synchronized(FamilyProfiles) {
        // Registers the callbacks once per process; if the context yields no Application, the flag
        // stays false and a later call can retry.
        if (observing) return@synchronized
        val app = ctx.applicationContext as? Application ?: return@synchronized
        observing = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Activities created while no profile is active stay unbound until personalStore
                // binds them on first access.
                if (Session.profileId.isNotBlank()) bind(activity)
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityStopped(activity: Activity) =
                KidsMode.forgetManagement(activity)
            override fun onActivityDestroyed(activity: Activity) {
                KidsMode.forgetManagement(activity)
            }
        })
    }

    /**
     * The legacy adult id keeps the plain service-scoped name, the legacy kids id gets "_kids",
     * and any other member gets "_family_" plus its id.
     */
    private fun personal(base: String, service: String, member: String): String {
        val suffix = when (member) {
            FamilyProfiles.legacyId(service, false) -> ""
            FamilyProfiles.legacyId(service, true) -> "_kids"
            else -> "_family_$member"
        }
        return "${prefsName(base, service)}$suffix"
    }

    /** Whether any store still holds data under the legacy Kids suffix. */
    internal fun hasLegacyKids(ctx: Context, service: String): Boolean = stores.any { base ->
        ctx.getSharedPreferences("${prefsName(base, service)}_kids", Context.MODE_PRIVATE)
            .all.isNotEmpty()
    }

    internal fun eraseMember(ctx: Context, service: String, member: String) {
        stores.forEach { base ->
            ctx.getSharedPreferences(personal(base, service, member), Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
        // The cache path is built only for a non-blank name that is not "." or ".." and that
        // safe() leaves unchanged.
        val safeService = service.takeIf {
            it.isNotBlank() && it != "." && it != ".." && it.safe() == it
        }
        safeService?.let { serviceId ->
            val uuid = UUID.nameUUIDFromBytes(
                personal("home", serviceId, member).toByteArray(Charsets.UTF_8),
            )
            File(directory(ctx, serviceId), "home/members/$uuid.json.gz").delete()
        }
    }

    internal fun changed() {
        generation.incrementAndGet()
        HomeMemoryCache.clear()
    }

    /**
     * Service, member and generation are read under the same lock as bind and personalStore, so
     * the snapshot is consistent.
     */
    fun capture(ctx: Context): Ticket = synchronized(FamilyProfiles) {
        val service = Session.profileId
        Ticket(service, FamilyProfiles.current(ctx, service).id, generation.get())
    }

    /**
     * True only if nothing changed since capture and no kids lock points at a different service.
     */
    fun isCurrent(ctx: Context, ticket: Ticket): Boolean =
        capture(ctx) == ticket && KidsMode.lockedProfile(ctx).let { it.isEmpty() || it == ticket.service }

    /**
     * The first call fixes the ticket; later calls return that original even after changed().
     */
    fun bind(ctx: Activity): Ticket = synchronized(FamilyProfiles) {
        owners.getOrPut(ctx) { capture(ctx) }
    }

    /**
     * Unlike personalStore, this does no lock or ownership check.
     */
    fun personalPrefsName(context: Context, base: String): String =
        capture(context).let { personal(base, it.service, it.member) }

    internal fun personalStore(ctx: Context, base: String): SharedPreferences? = synchronized(FamilyProfiles) {
        val expected = capture(ctx)
        val locked = KidsMode.lockedProfile(ctx)
        if (locked.isNotEmpty() && locked != expected.service) return@synchronized null
        // Once an Activity is bound, a later changed() makes requested differ from expected, and
        // the call returns null instead of a newer profile's store.
        val requested = if (ctx is Activity) owners.getOrPut(ctx) { expected } else expected
        if (requested != expected) return@synchronized null
        ctx.getSharedPreferences(personal(base, requested.service, requested.member), Context.MODE_PRIVATE)
    }

    fun directory(context: Context, profileId: String = Session.profileId): File =
        File(context.cacheDir, "profiles/${profileId.safe()}")

    /**
     * Both steps skip targets that already hold data, so repeat calls do not overwrite scoped
     * data.
     */
    fun migrateLegacy(context: Context, profileId: String) {
        stores.forEach { base -> copyPrefs(context, base, prefsName(base, profileId)) }
        val target = directory(context, profileId)
        moveIfPresent(File(context.cacheDir, "home/home-v1.json.gz"), File(target, "home/home-v1.json.gz"))
        moveIfPresent(File(context.cacheDir, "live/channels-v1.json.gz"), File(target, "live/channels-v1.json.gz"))
    }

    fun delete(context: Context, profileId: String, keepFamily: Boolean = false) {
        // Reject empty, traversal and non-canonical names before any deletion side effect can run.
        if (
            profileId.isBlank() ||
            profileId == "." ||
            profileId == ".." ||
            profileId.safe() != profileId
        ) return
        // This branch keeps the member list but clears each member's stores and releases a kids
        // lock held on this service. The other branch drops the whole family record.
        if (keepFamily) {
            FamilyProfiles.members(context, profileId).forEach { member ->
                eraseMember(context, profileId, member.id)
            }
            if (KidsMode.lockedProfile(context) == profileId) KidsMode.releaseLock(context)
            changed()
        } else {
            RememberedFamily.forget(context, profileId)
            FamilyProfiles.eraseService(context, profileId)
        }
        // The remaining cleanup runs in both branches.
        ProfileLook.delete(context, profileId)
        directory(context, profileId).deleteRecursively()
        CatalogDiskCache.profile(context, profileId).deleteRecursively()
        LiveChannelCache.clearMemory()
        XtreamApi.clearEpisodeCache()
        ContentEngineMemory.clearProfile(context, profileId)
        ContentAspectMemory.clearProfile(context, profileId)
    }

    private fun copyPrefs(context: Context, from: String, to: String) {
        val source = context.getSharedPreferences(from, Context.MODE_PRIVATE)
        if (source.all.isEmpty()) return
        val target = context.getSharedPreferences(to, Context.MODE_PRIVATE)
        // Copying only into an empty target keeps existing scoped data intact.
        if (target.all.isNotEmpty()) return
        val edit = target.edit()
        source.all.forEach { (key, value) ->
            when (value) {
                is String -> edit.putString(key, value)
                is Set<*> -> edit.putStringSet(key, value.filterIsInstance<String>().toSet())
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Float -> edit.putFloat(key, value)
            }
        }
        // commit writes synchronously, so the copy is stored before migration continues.
        edit.commit()
    }

    private fun moveIfPresent(source: File, target: File) {
        if (!source.exists() || target.exists()) return
        target.parentFile?.mkdirs()
        // When rename fails, the content is copied instead and the source file stays.
        if (!source.renameTo(target)) source.copyTo(target)
    }

    /**
     * Replaces each character other than letters, digits, underscore, dot and hyphen with an
     * underscore; "a b/c" becomes "a_b_c".
     */
    private fun String.safe() = replace(Regex("[^A-Za-z0-9_.-]"), "_")
}
