package com.brabevex.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own, so every call reads the server list and account statuses afresh.
 */
internal object SessionHealth {
    /** Checks the account on the active server and, if it is not active there, looks for another server where it is. */
    suspend fun check(context: Context, activeServer: String, user: String, pass: String, serviceType: String): SessionDiagnosis = withContext(Dispatchers.IO) {
        // A blocked active server returns an empty, not-alive diagnosis before any network request
        // is made.
        if (PanelGuard.isBlocked(activeServer)) {
            return@withContext SessionDiagnosis(alive = false, recoveryServer = null, accountStatus = "", knownExpired = false)
        }
        val original = XtreamApi.accountStatus(activeServer, user, pass)
        // Rechecked after the request, so a block in place by then overrides the fetched status.
        if (PanelGuard.isBlocked(activeServer)) {
            return@withContext SessionDiagnosis(alive = false, recoveryServer = null, accountStatus = "", knownExpired = false)
        }
        if (original.active) {
            return@withContext SessionDiagnosis(alive = true, recoveryServer = null, accountStatus = original.status, knownExpired = true)
        }
        // Candidates skip blanks, the active server in normalized form, and any server on the
        // active host, so another port on that host is never tried; duplicates collapse after
        // normalization.
        val candidates = ServerConfig.servers(context, serviceType)
            .map(ServiceProfiles::normalizeServer)
            .filter {
                it.isNotBlank() &&
                    it != ServiceProfiles.normalizeServer(activeServer) &&
                    PanelGuard.hostOf(it) != PanelGuard.hostOf(activeServer)
            }
            .distinct()
        for (candidate in candidates) {
            // Polled on every round, so a block on the active server stops the scan partway
            // through.
            if (PanelGuard.isBlocked(activeServer)) {
                return@withContext SessionDiagnosis(alive = false, recoveryServer = null, accountStatus = "", knownExpired = false)
            }
            if (PanelGuard.isBlocked(candidate)) continue
            val status = XtreamApi.accountStatus(candidate, user, pass)
            // The first active candidate in list order wins, while knownExpired comes from the
            // original server's result.
            if (status.active) {
                return@withContext SessionDiagnosis(
                    alive = false,
                    recoveryServer = candidate,
                    accountStatus = status.status,
                    knownExpired = original.known
                )
            }
        }
        // No candidate was active, so the original server's status is reported.
        SessionDiagnosis(alive = false, recoveryServer = null, accountStatus = original.status, knownExpired = original.known)
    }
}

/**
 * What SessionHealth.check found. alive: the account is active on the checked server;
 * recoveryServer: another server where it is; knownExpired: the panel answered about the account
 * at all.
 */
data class SessionDiagnosis(
    val alive: Boolean,
    val recoveryServer: String?,
    val accountStatus: String,
    val knownExpired: Boolean,
) {
    val activeWorks: Boolean get() = alive
    val workingServer: String? get() = recoveryServer
    val accountKnown: Boolean get() = knownExpired

    /** One diagnostic line with hosts only, no credentials. */
    fun report(server: String): String =
        "host=${PanelGuard.hostOf(server)} alive=$alive status=${accountStatus.take(20)} " +
            "known=$knownExpired recovery=${recoveryServer?.let(PanelGuard::hostOf).orEmpty()}"
}
