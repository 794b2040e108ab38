/*
 * Checking the profile argument after the suspending load lets a profile switch during loading
 * skip the redraw.
 */
package com.brabevex.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun HomeActivity.showSnapshotIfUnchanged(scope: CoroutineScope, profile: String) {
        // Si HomeDiscover carga datos y el perfil y el modo no cambiaron, vuelve a pintar el snapshot reutilizable.
        val stillValid = runCatching { HomeDiscover.load(this, boundScope) }.getOrDefault(false)
        if (!scope.isActive || !ownsHome() || !stillValid || Session.profileId != profile || contentMode != "home") return
        reusableSnapshot()?.let(::showSnapshot)
    }
