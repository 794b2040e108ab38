package com.brabevex.player

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Does the host's part that Robolectric leaves to the caller: resolves the launcher intent from the
 * manifest, starts each activity the app asks for (launch mode, CLEAR_TOP and CLEAR_TASK as the
 * system applies them), gives the window on top the input focus, finishes what the app finishes and hands its result to the activity below,
 * and runs the main looper until the screen has settled.
 */
object AppHost {
    private val stack = ArrayList<ActivityController<out Activity>>()

    val top: Activity? get() = stack.lastOrNull()?.get()

    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(query, 0).first().activityInfo
        return query.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Starts [intent] and every activity it leads to; returns the activity on top once settled. */
    fun start(intent: Intent = launcherIntent(), settleMs: Long = 3_000, timeoutMs: Long = 60_000): Activity {
        stack.clear()
        // A device with animations off: Home's endless backdrop zoom would keep every settle running frames.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, "animator_duration_scale", 0f)
        ValueAnimator.setDurationScale(0f)
        deliver(intent)
        return settle(settleMs, timeoutMs)
    }

    /** Runs the main looper (and lets background work finish) until nothing changes for [quietMs]. */
    fun settle(quietMs: Long = 1_500, timeoutMs: Long = 60_000): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            var changed = false
            while (true) {
                val next = app.nextStartedActivity ?: break
                deliver(next); changed = true
            }
            stack.lastOrNull()?.takeIf { it.get().isFinishing }?.let { finished ->
                stack.remove(finished)
                finished.pause().stop().destroy()
                stack.lastOrNull()?.let { back ->
                    // The result goes back with the request code its start recorded (-1: none asked).
                    val done = shadowOf(finished.get())
                    shadowOf(back.get()).receiveResult(finished.get().intent, done.resultCode, done.resultIntent)
                    back.restart().resume().windowFocusChanged(true)
                }
                changed = true
            }
            if (changed) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince >= quietMs) break
            Thread.sleep(20)
        }
        return checkNotNull(top) { "no activity is showing" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        val component = checkNotNull(intent.component ?: intent.resolveActivity(app.packageManager)) { "unresolved: $intent" }
        val info = app.packageManager.getActivityInfo(component, 0)
        val cls = Class.forName(component.className) as Class<out Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) stack.removeAt(stack.lastIndex).pause().stop().destroy()
        }
        val existing = stack.indexOfLast { it.get().javaClass == cls }
        val singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        if (existing >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            while (stack.lastIndex > existing) stack.removeAt(stack.lastIndex).pause().stop().destroy()
            if (singleTop) { stack.last().pause().newIntent(intent).resume(); return }
            stack.removeAt(stack.lastIndex).pause().stop().destroy()
        } else if (existing == stack.lastIndex && existing >= 0 && singleTop) {
            stack.last().pause().newIntent(intent).resume(); return
        }
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()
        val controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume()
        // The window gets the input focus with its first frame, as the system gives it, not after the frames that follow.
        val decor = controller.get().window.decorView
        decor.post { Shadow.extract<ShadowViewRootImpl>(decor.viewRootImpl).callWindowFocusChanged(true) }
        stack.add(controller.visible().topActivityResumed(true))
        stack.getOrNull(stack.lastIndex - 1)?.let { below ->
            if (below.get().isFinishing) { stack.remove(below); below.stop().destroy() } else below.stop()
        }
    }
}
