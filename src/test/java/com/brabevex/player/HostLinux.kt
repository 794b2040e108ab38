package com.brabevex.player

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File

/**
 * Host support (registered in robolectric.properties): Robolectric turns libcore's native
 * rename(2) into a no-op on the JVM; this performs it, as the device does for Os.rename.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {
    @Implementation
    protected fun rename(oldPath: String, newPath: String) {
        check(File(oldPath).renameTo(File(newPath))) { "rename $oldPath -> $newPath" }
    }
}
