/*
 * Tests the retail promotion screen of DisplayActivity, each test starting the display from a
 * heartbeat whose JSON it builds inline. `promo` builds one promotion, `retail` wraps promotions
 * in a retail_display block, and `waitForPromotion` waits until the RecyclerView has bound a
 * holder at a position. Each test checks that holder's views, the list's layout manager or its
 * margins, and the brand bars.
 */
package com.xiaomi.tvdisplay

import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.ListenerSet
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RetailModeTest : DisplayMediaTestRig() {

    /**
     * `extra` is pasted just before the closing brace, so it must begin with a comma. For example,
     * promo(2) gives {"id":2,"title":"Promo 2","image_url":"/a.png"}.
     */
    private fun promo(id: Int, extra: String = "") = """{"id":$id,"title":"Promo $id","image_url":"/a.png"$extra}"""

    /**
     * show_interval is 3, which the first test matches with a 3_000 ms idle before it expects the
     * next promotion.
     */
    private fun retail(layout: String, vararg promos: String) = heartbeat(extra = ""","display_mode":"retail",""" +
        """"retail_display":{"enabled":true,"layout_mode":"$layout","show_interval":3,""" +
        """"active_promotions":[${promos.joinToString(",")}]}""")

    private fun DisplayActivity.list(): RecyclerView = findViewById(R.id.retail_recycler)

    /**
     * A holder exists only once the list has laid out and bound that position, so the lookup is
     * polled. The return repeats the query that the condition has just passed.
     */
    private fun DisplayActivity.waitForPromotion(position: Int): RecyclerView.ViewHolder {
        waitUntil("promotion $position") { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun fullscreenPromotionsShowNamePricesAndAdvanceEachInterval() {
        val activity = startDisplay(retail("fullscreen",
            promo(1, ""","price":"¥9.90","original_price":"¥19.90","product_emoji":"🍎","product_name":"Apple""""),
            promo(2)))
        // The cast itself is an assertion: an image promotion in fullscreen mode must bind an
        // ImageViewHolder.
        val first = activity.waitForPromotion(0) as DisplayActivity.RetailAdapter.ImageViewHolder
        assertEquals(View.VISIBLE, activity.list().visibility)
        assertEquals(View.GONE, activity.pager().visibility)
        // The four texts are joined with spaces, so the expected string gives emoji, name,
        // promotion price and original price in that order.
        assertEquals("🍎 Apple ¥9.90 ¥19.90", listOf(first.tvEmoji, first.tvProductName, first.tvPromoPrice, first.tvOriginalPrice).joinToString(" ") { it.text })
        assertTrue(first.tvOriginalPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)

        val layout = activity.list().layoutManager as LinearLayoutManager
        // Promotion 0 starts fully in view. After one 3 s interval, position 1 must become the
        // first fully visible item, which is polled because the scroll may take further frames.
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition())
        idle(3_000)
        waitUntil("the second promotion in view") { layout.findFirstCompletelyVisibleItemPosition() == 1 }
        // No name, no prices: the title, ¥0.00 and no struck price.
        val second = activity.waitForPromotion(1) as DisplayActivity.RetailAdapter.ImageViewHolder
        // Promotion 2 has no product_name or price, so the name falls back to its title and the
        // price to ¥0.00.
        assertEquals("Promo 2 ¥0.00", "${second.tvProductName.text} ${second.tvPromoPrice.text}")
        assertEquals(View.GONE, second.tvOriginalPrice.visibility)
    }

    @Test
    fun gridHasThreeColumnsAndBrandBarsTakeTheirEdges() {
        // Builds the heartbeat without display_mode and adds a brand_sidebar with a colour string
        // that is not a colour and a text_opacity of 5.
        val activity = startDisplay(heartbeat(extra = ""","retail_display":{"enabled":true,"layout_mode":"grid",""" +
            """"active_promotions":[${promo(1, ""","media_type":"video","video_url":"/v.mp4"""")}]},""" +
            """"brand_sidebar":{"enabled":true,"top_enabled":true,"bottom_enabled":false,"left_enabled":true,""" +
            """"right_enabled":false,"top_text":"Mi Store","left_text":" ","right_text":"R",""" +
            """"bg_color_start":"not-a-colour","text_opacity":5}"""))
        assertTrue("a grid shows a video by its cover", activity.waitForPromotion(0) is DisplayActivity.RetailAdapter.ImageViewHolder)
        assertEquals(3, (activity.list().layoutManager as GridLayoutManager).spanCount)

        // Margins on the enabled edges (48 dp sides, 40 dp top and bottom; mdpi), text or not.
        val lp = activity.list().layoutParams as ViewGroup.MarginLayoutParams
        // The order is left, top, right, bottom. Left is enabled with a blank text and still gets
        // 48, top gets 40, and right is disabled despite its text "R", so it gets 0.
        assertEquals(listOf(48, 40, 0, 0), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
        val bar = { id: Int -> activity.findViewById<TextView>(id) }
        assertEquals(View.VISIBLE, bar(R.id.tv_brand_top).visibility)
        assertEquals("Mi Store", bar(R.id.tv_brand_top).text.toString())
        // Although bg_color_start is "not-a-colour", the top bar still gets this colour instead of
        // failing.
        assertEquals(0x800A2540.toInt(), (bar(R.id.tv_brand_top).background as ColorDrawable).color)
        // A text_opacity of 5 is raised to the 10% floor, giving an alpha of 0.1.
        assertEquals("opacity is at least 10%", 0.1f, bar(R.id.tv_brand_top).alpha, 1e-4f)
        // Right and bottom are disabled, and left is enabled but its text is only a space, so all
        // three bars are GONE.
        for (id in listOf(R.id.tv_brand_left, R.id.tv_brand_right, R.id.tv_brand_bottom)) {
            assertEquals(View.GONE, bar(id).visibility)
        }
    }

    @Test
    fun promotionVideoHidesItsCoverFromTheFirstFrame() {
        // The video URL never answers, so no frame ever arrives on its own and the cover would
        // stay up.
        media["/v.mp4"] = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        val activity = startDisplay(retail("carousel", promo(1, ""","media_type":"video","video_url":"/v.mp4"""")))
        val holder = activity.waitForPromotion(0) as DisplayActivity.RetailAdapter.VideoViewHolder
        val player = holder.player!!
        // Until the first frame, the cover image stays visible over the video.
        assertEquals(View.VISIBLE, holder.ivImage.visibility)
        // Nothing renders frames here, so the player's own listeners get the event it sends then.
        @Suppress("UNCHECKED_CAST")
        val listeners = player.javaClass.getDeclaredField("listeners").apply { isAccessible = true }
            .get(player) as ListenerSet<Player.Listener>
        // Dispatches onRenderedFirstFrame through the player's private ListenerSet, reached by
        // reflection, as the player would on its first frame.
        listeners.sendEvent(Player.EVENT_RENDERED_FIRST_FRAME) { it.onRenderedFirstFrame() }
        assertEquals(View.GONE, holder.ivImage.visibility)
        // Stopping the player must bring the cover back, as the assertion message states.
        player.stop()
        assertEquals("a stopped video shows its cover again", View.VISIBLE, holder.ivImage.visibility)
    }
}
