/*
 * Error callback for the login probe: every failure is logged by class name, and only timeouts
 * reach PanelGuard.
 */
package com.brabevex.player

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

/**
 * Records a transport failure of the login probe and notes timeouts against the
 * panel's URL.
 */
internal class ProbeErrorHandler(
    private val host: String,
    private val url: String,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Diag.event("login_transport", "host=$host reason=${error.javaClass.simpleName}")
        // Timeouts count against the panel; TLS failures do not.
        if (error !is SSLException &&
            (error is SocketTimeoutException ||
                (error is InterruptedIOException && error.message == "timeout"))
        ) {
            // A SocketTimeoutException reaches here, and so does an InterruptedIOException whose
            // message is exactly "timeout"; that class with any other message does not.
            PanelGuard.noteTimeout(url)
        }
    }
}
