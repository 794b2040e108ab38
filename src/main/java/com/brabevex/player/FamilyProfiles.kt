/*
 * Keeps each service's family members in that service's own preferences file. The file holds a
 * comma-joined "ids" list, per-member name, avatar and kids keys, and the active adult's id under
 * "active". Every public path goes through members(), which on a service's first read migrates the
 * original main profile and, when needed, the kids profile before the list is returned. Switching
 * and management check KidsMode and ParentalControl for lock and PIN state, and report changes to
 * ProfileDataScope. Mutating methods synchronize on this object, and Favorites takes the same lock
 * while it updates a member's store.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Family profiles: named members within one account (up to 4, with at most one Kids member),
 * each carrying a name, an avatar index and a kids flag. Selecting a Kids member locks kids mode
 * for that account. Each service simply carries its own profile list here.
 */
object FamilyProfiles {

    /**
     * One file per service keeps a service's member list, active id and per-member keys apart from
     * every other service.
     */
    private fun store(ctx: Context, service: String) =
        ctx.getSharedPreferences("m327_family_${service}", Context.MODE_PRIVATE)

    /**
     * The stable id of a service's original main or kids profile:
     * `"$serviceId:main"` / `"$serviceId:kids"`.
     */
    internal fun legacyId(service: String, kids: Boolean) = "$service:${if (kids) "kids" else "main"}"

    /**
     * Splits the stored comma-joined list and drops empty pieces, so the result keeps the stored
     * order, which is creation order.
     */
    private fun ids(sp: SharedPreferences) =
        sp.getString("ids", "").orEmpty().split(',').filter { it.isNotEmpty() }

    /**
     * Writes the member's three keys, each prefixed by its id, onto the given editor and returns
     * that editor for chaining; nothing is committed here.
     */
    private fun put(e: SharedPreferences.Editor, m: FamilyMember): SharedPreferences.Editor =
        e.putString("${m.id}:name", m.name)
            .putInt("${m.id}:avatar", m.avatar)
            .putBoolean("${m.id}:kids", m.kids)

    /**
     * The members of [service], in creation order. The first time a service's list is read, the
     * original main profile (plus the kids one when it is locked or was set up before) is stored
     * under its stable id, taking its name and avatar from the old profile look, and the kids
     * member becomes active when the service is kids-locked, otherwise the main one.
     */
    @Synchronized
    fun members(ctx: Context, service: String): List<FamilyMember> {
        ProfileDataScope.observeActivityOwners(ctx)
        val sp = store(ctx, service)
        // The "ids" key is written only here and by create and delete, so its absence marks a
        // service never read before; once this block runs the key exists and migration does not
        // repeat.
        if (!sp.contains("ids")) {
            val kidsLocked = service.isNotEmpty() && KidsMode.lockedProfile(ctx) == service
            val migrated = mutableListOf(originalMember(service, ctx, kids = false))
            // A kids member is migrated when this service is locked now or when KidsMode or
            // ProfileDataScope report an earlier kids setup; otherwise only the main member is
            // created.
            if (kidsLocked || KidsMode.legacySetup(ctx, service) || ProfileDataScope.hasLegacyKids(ctx, service)) {
                migrated.add(originalMember(service, ctx, kids = true))
            }
            // The scope-function apply stages every member's keys on the same editor, then the
            // active id is added and the final apply() commits everything as one batch; under a
            // lock the kids member, added last, becomes active.
            sp.edit().putString("ids", migrated.joinToString(",") { it.id }).apply {
                migrated.forEach { put(this, it) }
            }.putString("active", (if (kidsLocked) migrated.last() else migrated.first()).id).apply()
        }
        // Missing keys read as an empty name, avatar -1 and an adult, and -1 is the "no avatar"
        // value that valid() accepts.
        return ids(sp).map {
            FamilyMember(
                id = it,
                name = sp.getString("$it:name", "").orEmpty(),
                avatar = sp.getInt("$it:avatar", -1),
                kids = sp.getBoolean("$it:kids", false)
            )
        }
    }

    /**
     * Takes the stored look name unless it is blank, falling back to the kids string resource or a
     * fixed default for the main member; the avatar is read from the same look key.
     */
    private fun originalMember(service: String, context: Context, kids: Boolean): FamilyMember = FamilyMember(
        id = legacyId(service, kids),
        name = ProfileLook.name(context, ProfileLook.key(service, kids))?.takeIf { it.isNotBlank() }
            ?: if (kids) context.getString(R.string.kids_profile_name) else "Novera",
        avatar = ProfileLook.avatarIndex(context, ProfileLook.key(service, kids)),
        kids = kids
    )

    /** The active account's profiles. */
    fun list(ctx: Context): List<FamilyMember> = members(ctx, Session.profileId)

    /**
     * The current member of [service]: the kids member while that service is kids-locked,
     * otherwise the stored active adult member, or else the first adult member.
     */
    @Synchronized
    fun current(ctx: Context, service: String): FamilyMember {
        val members = members(ctx, service)
        // A kids lock on this service overrides the stored active id, which select only ever sets
        // to an adult.
        if (service.isNotEmpty() && KidsMode.lockedProfile(ctx) == service) {
            return members.first { it.kids }
        }
        // The stored id counts only while it still names an adult member; a stale value falls
        // through to the first adult, and delete never removes the last adult.
        return members.firstOrNull { !it.kids && it.id == store(ctx, service).getString("active", "") }
            ?: members.first { !it.kids }
    }

    /** The active account's current member. */
    fun active(ctx: Context): FamilyMember = current(ctx, Session.profileId)

    /**
     * Switches the active account member. Leaving a kids lock needs exit authorization, and
     * entering a Kids member needs a parental PIN; returns false when either is missing.
     */
    @Synchronized
    fun select(ctx: Context, id: String): Boolean {
        val service = Session.profileId
        if (service.isEmpty()) return false
        val m = members(ctx, service).firstOrNull { it.id == id } ?: return false
        val locked = KidsMode.lockedProfile(ctx)
        // An existing lock must be released unless the target is this service's kids member;
        // without exit authorization nothing changes and false is returned.
        if (locked.isNotEmpty() && (!m.kids || service != locked)) {
            if (!KidsMode.exitAuthorized(ctx, locked)) return false
            KidsMode.releaseLock(ctx)
        }
        // Kids members are never written as active; selecting one is represented only by the lock,
        // which current() reads.
        if (m.kids) {
            // A Kids member is entered by locking kids mode, which requires a parental PIN.
            if (!ParentalControl.hasPin(ctx)) return false
            KidsMode.lock(ctx, service)
        } else {
            store(ctx, service).edit().putString("active", m.id).apply()
        }
        // Reached only after a successful switch, so ProfileDataScope is notified once per real
        // change.
        ProfileDataScope.changed()
        return true
    }

    /**
     * Profile management (create/edit/delete) needs a signed-in account and no kids lock, and,
     * once a parental PIN exists, management authorization.
     */
    private fun canManage(ctx: Context): Boolean =
        Session.profileId.isNotEmpty() &&
        KidsMode.lockedProfile(ctx).isEmpty() &&
        (!ParentalControl.hasPin(ctx) || KidsMode.managementAuthorized(ctx))

    /** A trimmed name of 1–14 chars, and no avatar (-1) or a known avatar index. */
    private fun valid(name: String, avatar: Int): Boolean {
        // Length is counted after trimming, so " abc " counts as 3 and an all-space name fails;
        // create and edit then store the trimmed text.
        val n = name.trim().length
        return n in 1..14 && (avatar == -1 || avatar in ProfileLook.AVATARS.indices)
    }

    /**
     * Creates a profile. A Kids member is allowed only once per account and only once a
     * parental PIN exists.
     */
    @Synchronized
    fun create(ctx: Context, name: String, avatar: Int, kids: Boolean): FamilyMember? {
        if (!canManage(ctx) || !valid(name, avatar)) return null
        val service = Session.profileId
        val current = members(ctx, service)
        // The limit counts migrated members too, so an account already holding four members
        // rejects any create.
        if (current.size >= MAX_PROFILES) return null
        if (kids) {
            if (current.any { it.kids }) return null
            if (!ParentalControl.hasPin(ctx)) return null
        }
        // A random UUID id cannot take the "service:main" or "service:kids" form of the legacy
        // ids.
        val member = FamilyMember(UUID.randomUUID().toString(), name.trim(), avatar, kids)
        put(store(ctx, service).edit(), member)
            .putString("ids", (current + member).joinToString(",") { it.id })
            .apply()
        // Records that this service now has a kids member; delete and eraseService clear the same
        // setup flag.
        if (kids) KidsMode.markSetup(ctx, service, true)
        return member
    }

    /** Renames and re-themes one of this account's members. */
    @Synchronized
    fun edit(ctx: Context, id: String, name: String, avatar: Int): Boolean {
        if (!canManage(ctx) || !valid(name, avatar)) return false
        val service = Session.profileId
        // copy keeps the id and kids flag, so only the name and avatar keys are overwritten; the
        // id list and active id are left as they were.
        val member = members(ctx, service).firstOrNull { it.id == id } ?: return false
        store(ctx, service).edit().also {
            put(it, member.copy(name = name.trim(), avatar = avatar))
        }.apply()
        return true
    }

    /**
     * Deletes [id] together with its data. An adult member must remain; deleting the current
     * member makes the first remaining adult active.
     */
    @Synchronized
    fun delete(ctx: Context, id: String): Boolean {
        if (!canManage(ctx)) return false
        val service = Session.profileId
        val current = members(ctx, service)
        val member = current.firstOrNull { it.id == id } ?: return false
        val remaining = current - member
        // For example, deleting main from [main, kids] leaves only kids, so the call is refused.
        if (remaining.none { !it.kids }) return false   // an adult must remain
        val sp = store(ctx, service)
        val e = sp.edit()
        // this.current calls the method, because the local current list shadows its name; the new
        // active id is staged on the same editor as the removal.
        if (this.current(ctx, service).id == id) {
            e.putString("active", remaining.first { !it.kids }.id)
            ProfileDataScope.changed()
        }
        ProfileDataScope.eraseMember(ctx, service, id)
        // A migrated profile also keeps its name and avatar in the shared look preferences under
        // ProfileLook.key, which originalMember reads, so those entries are cleared too.
        if (id == legacyId(service, member.kids)) {
            val key = ProfileLook.key(service, member.kids)
            ctx.getSharedPreferences("m327_profile_look", Context.MODE_PRIVATE).edit()
                .remove("$key:name").remove("$key:avatar").apply()
        }
        e.remove("$id:name").remove("$id:avatar").remove("$id:kids")
            .putString("ids", remaining.joinToString(",") { it.id })
            .apply()
        // Clears the kids setup flag that create set.
        if (member.kids) KidsMode.markSetup(ctx, service, false)
        return true
    }

    /** Removes every member's local data and the member list of one service. */
    @Synchronized
    fun eraseService(ctx: Context, service: String) {
        val sp = store(ctx, service)
        (ids(sp) + legacyId(service, false) + legacyId(service, true)).distinct().forEach {
            ProfileDataScope.eraseMember(ctx, service, it)
        }
        // Clearing the whole file removes "ids", so the next members() call for this service runs
        // migration again.
        sp.edit().clear().apply()
        KidsMode.markSetup(ctx, service, false)
        // A lock held on the erased service is released, so the device is not left locked to it.
        if (KidsMode.lockedProfile(ctx) == service) KidsMode.releaseLock(ctx)
        ProfileDataScope.changed()
    }

    /** Most members one account can hold. */
    private const val MAX_PROFILES = 4
}
