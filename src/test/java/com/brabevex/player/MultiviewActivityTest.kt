/*
 * Runs multiview under Robolectric in a landscape, TV-sized configuration. Before each test it
 * signs in, clears the live channel memory cache and makes ActivityManager report 2,048 MB total
 * and 900 MB free. The first test opens multiview from the channel list and picks the main channel
 * through search and category. It then tries a second channel with too little and with enough
 * memory, trims memory, exits to the player and comes back through the player's options. The
 * second test checks MultiviewPolicy's thresholds directly and how MultiviewGuard converts the
 * memory figures the system reports.
 */
package com.brabevex.player

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Multiview against the stub panel, opened from the channel list and from the player's options;
 * then the rules that gate a second channel (MultiviewPolicy, and MultiviewGuard on the device's
 * memory).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MultiviewActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        PanelGuard.reset()
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        LiveChannelCache.clearMemory()
        // shl 20 multiplies by 1,048,576, giving 2,048 MB total and 900 MB available.
        memory(2_048L shl 20, 900L shl 20)
    }

    private fun memory(total: Long, available: Long, low: Boolean = false) {
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Replaces the memory info that ActivityManager returns, so MultiviewGuard reads these
        // figures.
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total; availMem = available; lowMemory = low })
    }

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 30 s of real time, and the main looper advances 50 ms per round.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Depth-first search that returns the first view of the type, including the root.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the labels from the adapter, so the filtered list can be compared without laying out
     * rows.
     */
    private fun names(list: ListView) = (list.adapter as ArrayAdapter<*>).let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    /**
     * A view that is not visible reads as an empty string, so hidden labels compare equal to "".
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The main channel counts as playing only when the player is ready and the second-channel
     * button is enabled.
     */
    private fun Activity.mainPlays() =
        findViewById<PlayerView>(R.id.mainVideo).player?.playbackState == Player.STATE_READY && findViewById<View>(R.id.mvChoose).isEnabled

    @Test
    fun mainChannelFromTheListAndThePlayerSecondRefusedAndExitToThePlayer() {
        val channels = AppHost.start(Intent(app, ChannelsActivity::class.java)) as ChannelsActivity
        // The stub panel serves five channels.
        waitFor { channels.findViewById<RecyclerView>(R.id.list).childCount == 5 }
        channels.click(R.id.navMultiview)
        val m = AppHost.settle() as MultiviewActivity
        assertEquals("Choose a main channel to start.", m.text(R.id.mvStatus))

        // The picker narrows by search and by category.
        m.click(R.id.mvChooseMain)
        val root = dialog().window!!.decorView
        val list = root.find(ListView::class.java)!!
        // Searching for "n" keeps three of the five channels.
        root.find(EditText::class.java)!!.setText("n")
        waitFor { names(list) == listOf("Noticias 24 HD", "Canal Uno", "Noche XXX 18+") }
        // The category spinner is set by label, which narrows the search results to the news
        // channels.
        root.find(Spinner::class.java)!!.let { s -> s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == "Noticias" }) }
        waitFor { names(list) == listOf("Noticias 24 HD", "Canal Uno") }
        // Position 1 of the narrowed list is "Canal Uno".
        list.performItemClick(null, 1, 0)
        waitFor { m.mainPlays() }
        assertEquals("Audio: Canal Uno", m.text(R.id.mainLabel))

        // A second channel: refused on low memory, then because the stub's streams carry no video
        // that two decoders could be checked against.
        memory(2_048L shl 20, 100L shl 20)
        m.click(R.id.mvChoose)
        // 100 MB free is below the 180 MB minimum, so the refusal comes before any check of the
        // device.
        assertEquals("Not enough memory for a second channel.", m.text(R.id.mvStatus))
        memory(2_048L shl 20, 900L shl 20)
        m.click(R.id.mvChoose)
        assertEquals("This device cannot play two channels at once.", m.text(R.id.mvStatus))
        // The second label stays hidden, so no second channel opened.
        assertEquals("", m.text(R.id.secondLabel))
        // Leaving the app trims memory at the hidden-interface level: with no second channel, no message.
        val toasts = ShadowToast.shownToastCount()
        // Called directly, as the system would when the interface is hidden.
        m.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(toasts, ShadowToast.shownToastCount())

        // Exit hands the main channel to the player, whose options open multiview on it again.
        m.click(R.id.mvExit)
        val player = AppHost.settle() as PlayerActivity
        // The player receives the main channel's stream id.
        assertEquals("102", player.intent.getStringExtra("streamId"))
        waitFor { player.b.loading.visibility == View.GONE }
        // The menu key opens the player's options dialog.
        player.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        val options = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.p431_list)
        (0 until options.childCount).map(options::getChildAt)
            .first { it.findViewById<TextView>(R.id.p431_label)?.text == "Multiview" }.performClick()
        // Multiview warns about the account first and opens only after the positive button is
        // pressed.
        assertEquals(app.getString(R.string.multiview_account_warning), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val again = AppHost.settle() as MultiviewActivity
        waitFor { again.mainPlays() }
        // Multiview opened again from the player starts on the same main channel.
        assertEquals("Audio: Canal Uno", again.text(R.id.mainLabel))
    }

    @Test
    fun policyAndGuardDecideWhetherASecondChannelMayOpen() {
        // Pairs: two different ids only.
        assertTrue(MultiviewPolicy.mayAdd("101", "103"))
        assertFalse(MultiviewPolicy.mayAdd("101", "101"))
        assertFalse(MultiviewPolicy.mayAdd("", "103"))
        // An id that is only whitespace is refused like an empty one.
        assertFalse(MultiviewPolicy.mayAdd("101", " "))
        // Memory: 1400 MB total and 180 MB free at least, no low-memory or low-RAM state.
        assertTrue(MultiviewPolicy.memoryAllows(1_400, 180, lowMemory = false, lowRam = false))
        // One MB below either minimum is refused, however large the other value is.
        assertFalse(MultiviewPolicy.memoryAllows(1_399, 4_000, lowMemory = false, lowRam = false))
        assertFalse(MultiviewPolicy.memoryAllows(4_000, 179, lowMemory = false, lowRam = false))
        assertFalse(MultiviewPolicy.memoryAllows(4_000, 4_000, lowMemory = true, lowRam = false))
        assertFalse(MultiviewPolicy.memoryAllows(4_000, 4_000, lowMemory = false, lowRam = true))

        // The guard reads the system's bytes as whole MB: 1,468,006,400 bytes is exactly 1400 MB.
        memory(1_468_006_400L, 180L shl 20)
        // 1,400 × 1,048,576 = 1,468,006,400, so this is right at the limit and allowed.
        assertTrue(MultiviewGuard.memoryAllows(app))
        memory(1_468_006_399L, 180L shl 20)
        // One byte less rounds down to 1,399 MB and is refused.
        assertFalse(MultiviewGuard.memoryAllows(app))
        memory(2_048L shl 20, 900L shl 20, low = true)
        // The system's low-memory flag refuses even with plenty of memory free.
        assertFalse(MultiviewGuard.memoryAllows(app))
    }
}
