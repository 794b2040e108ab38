/*
 * Picks a login host by running a caller-supplied probe against candidate hosts concurrently and
 * turning the outcomes into a LoginResolution. resolveGroups runs one coroutine per group, each
 * walking its hosts in order, and takes the first group to report acceptance. resolve spreads a
 * flat list across at most two workers over up to two rounds. Both send outcomes through an
 * unlimited channel read by the calling coroutine, cancel the producers once an answer is known,
 * and return the default LoginResolution() when the search outlasts timeoutMs.
 */
package com.brabevex.player

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves which origin should be used for login, either among groups of equivalent hosts
 * or among a flat list of candidate hosts, by probing them concurrently.
 */
object LoginResolver {

    suspend fun resolveGroups(
        groups: List<List<String>>,
        timeoutMs: Long = 40_000L,
        probe: suspend (String) -> LoginProbe,
    ): LoginResolution {
        // Blank hosts and duplicates within a group are dropped and empty groups are skipped, so
        // group indices refer to this cleaned list.
        val clean = groups.map { group -> group.filter { it.isNotBlank() }.distinct() }.filter { it.isNotEmpty() }
        if (clean.isEmpty()) return LoginResolution()

        return withTimeoutOrNull(timeoutMs) {
            coroutineScope {
                // Unlimited capacity means trySend from a group coroutine never waits for the
                // reader while the channel is open.
                val results = Channel<Triple<String?, LoginProbe, Int>>(capacity = Channel.UNLIMITED)
                val jobs = clean.mapIndexed { index, group ->
                    launch {
                        var accepted: String? = null
                        var lastResult = LoginProbe.UNREACHABLE
                        for (candidate in group) {
                            val result = askLogin(probe, candidate)
                            lastResult = result
                            if (result == LoginProbe.ACCEPTED) {
                                accepted = candidate
                                break
                            }
                            // Only an unreachable host moves the walk on to the next one; BLOCKED
                            // or REJECTED becomes the group's answer, so for group [a, b] a
                            // REJECTED from a means b is never probed.
                            if (result != LoginProbe.UNREACHABLE) break
                        }
                        // When every host of the group was unreachable, try the first one once more after a pause.
                        if (accepted == null && lastResult == LoginProbe.UNREACHABLE) {
                            delay(1_000L)
                            lastResult = askLogin(probe, group.first())
                            if (lastResult == LoginProbe.ACCEPTED) accepted = group.first()
                        }
                        results.trySend(Triple(accepted, lastResult, index))
                    }
                }
                var blocked = false
                var rejected = false
                var winner: String? = null
                var preference = -1
                try {
                    for (i in clean.indices) {
                        // Groups report in completion order, so the winner is the first group to
                        // accept, not the lowest index; preference records that group's index.
                        val (accepted, result, index) = results.receive()
                        if (accepted == null) {
                            if (result == LoginProbe.BLOCKED) blocked = true
                            if (result == LoginProbe.REJECTED) rejected = true
                        } else {
                            winner = accepted
                            preference = index
                            break
                        }
                    }
                } finally {
                    // This runs on timeout and on success alike, so no group keeps probing once
                    // the result is settled.
                    jobs.forEach { it.cancel() }
                    results.close()
                }
                val selected = winner
                if (selected != null) {
                    LoginResolution(selected, LoginProbe.ACCEPTED, preference)
                } else {
                    LoginResolution(
                        null,
                        when {
                            blocked -> LoginProbe.BLOCKED
                            rejected -> LoginProbe.REJECTED
                            else -> LoginProbe.UNREACHABLE
                        },
                    )
                }
            }
        } ?: LoginResolution()
    }

    suspend fun resolve(
        candidates: List<String>,
        timeoutMs: Long = 40_000L,
        probe: suspend (String) -> LoginProbe,
    ): LoginResolution {
        val normalized = candidates.filter { it.isNotBlank() }.distinct()
        if (normalized.isEmpty()) return LoginResolution()
        return withTimeoutOrNull(timeoutMs) {
            var pending = normalized
            var blocked = false
            var rejected = false
            // blocked and rejected carry over between rounds: for [a, b, c] with b rejected and a,
            // c unreachable, round two probes [a, c], and if both stay unreachable the result is
            // REJECTED.
            repeat(2) {
                val retry = ArrayList<String>()
                val accepted = coroutineScope {
                    val nextIndex = AtomicInteger()
                    val results = Channel<Pair<String, LoginProbe>>(capacity = Channel.UNLIMITED)
                    // Workers claim positions from the shared counter, so each pending host is
                    // probed once per round with at most two probes in flight.
                    val workers = List(minOf(2, pending.size)) {
                        launch {
                            while (true) {
                                val host = pending.getOrNull(nextIndex.getAndIncrement()) ?: break
                                val probeOutcome = try {
                                    probe(host)
                                } catch (cancellation: CancellationException) {
                                    throw cancellation
                                } catch (_: Exception) {
                                    LoginProbe.UNREACHABLE
                                }
                                // Once the reader has closed the channel the send fails and the
                                // worker stops claiming hosts.
                                if (results.trySend(host to probeOutcome).isFailure) break
                            }
                        }
                    }
                    var accepted: String? = null
                    try {
                        repeat(pending.size) {
                            // After an acceptance the remaining iterations do nothing, and any
                            // unread results are dropped when the channel closes.
                            if (accepted != null) return@repeat
                            val (host, result) = results.receive()
                            when (result) {
                                LoginProbe.ACCEPTED -> accepted = host
                                LoginProbe.UNREACHABLE -> retry += host
                                LoginProbe.BLOCKED -> blocked = true
                                LoginProbe.REJECTED -> rejected = true
                            }
                        }
                        accepted
                    } finally {
                        workers.forEach { it.cancel() }
                        results.close()
                    }
                }
                if (accepted != null) return@withTimeoutOrNull LoginResolution(accepted)
                // No acceptance and nothing to retry means every host answered BLOCKED or
                // REJECTED, so a second round would change nothing.
                if (retry.isEmpty()) {
                    return@withTimeoutOrNull LoginResolution(null, if (blocked) LoginProbe.BLOCKED else LoginProbe.REJECTED)
                }
                // Only the unreachable hosts are probed again in the next round.
                pending = retry
            }
            LoginResolution(null, when {
                blocked -> LoginProbe.BLOCKED
                rejected -> LoginProbe.REJECTED
                else -> LoginProbe.UNREACHABLE
            })
        } ?: LoginResolution()
    }

    /**
     * Cancellation is rethrown so timeouts still stop the caller; any other exception counts as
     * UNREACHABLE, which makes the host eligible for retry.
     */
    private suspend fun askLogin(probe: suspend (String) -> LoginProbe, base: String): LoginProbe =
        try {
            probe(base)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            LoginProbe.UNREACHABLE
        }
}
