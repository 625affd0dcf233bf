package com.xiaomi.tvdisplay

import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.heartbeat
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.tasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The display mode chosen from each heartbeat reply (meeting, retail, queue, media). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DisplayModesTest {
    private val rig = DisplayScreenRig()

    @After
    fun tearDown() = rig.server.shutdown()

    private fun meeting(status: String?) = ""","meeting_display":{"enabled":true,"room":""" +
        (status?.let { """{"id":3,"room_name":"A","status":"$it"}""" } ?: "null") + "}"

    private fun retail(price: String, count: Int = 2) = ""","retail_display":{"enabled":true,"active_promotions":[""" +
        (1..count).joinToString(",") { """{"id":$it,"title":"P$it","image_url":"/media/p$it.png","price":"$price"}""" } + "]}"

    @Test
    fun meetingNeedsARoomAndUnchangedDataIsNotRebuilt() {
        rig.start(heartbeat(tasks(1), meeting("free")))
        rig.waitFor("meeting") { rig.logs("进入会议室展示模式") == 1 }
        for (id in listOf(R.id.view_pager, R.id.retail_recycler, R.id.layout_loading, R.id.layout_no_tasks)) {
            assertFalse(rig.shown(id))
        }
        rig.reply(heartbeat(tasks(1), meeting("free")))
        rig.beat("same meeting") { rig.logs("会议室数据无变化") == 1 }
        rig.reply(heartbeat(tasks(1), meeting("busy")))
        rig.beat("changed meeting") { rig.logs("进入会议室展示模式") == 2 }
        rig.reply(heartbeat(tasks(1), meeting(null)))
        rig.beat("no room: media") { rig.shown(R.id.view_pager) }
        assertEquals("第1张/共1张", rig.progress)
    }

    @Test
    fun retailNeedsPromotionsAndQueueFallsBackToMedia() {
        rig.start(heartbeat(tasks(1, 2), retail("9.9")))
        rig.waitFor("retail") { rig.shown(R.id.retail_recycler) }
        assertFalse(rig.shown(R.id.view_pager))
        val recycler = rig.activity.findViewById<RecyclerView>(R.id.retail_recycler)
        val first = recycler.adapter!!
        assertEquals(2, first.itemCount)
        rig.reply(heartbeat(tasks(1, 2), retail("9.9")))
        rig.beat("same promotions") { rig.logs("促销数据无变化") == 1 }
        assertSame(first, recycler.adapter)
        rig.reply(heartbeat(tasks(1, 2), retail("8.8")))
        rig.beat("new price") { recycler.adapter !== first }
        rig.reply(heartbeat(tasks(1, 2), ""","display_mode":"retail"""" + retail("8.8", count = 0)))
        rig.beat("no promotions: media") { rig.shown(R.id.view_pager) }
        assertFalse(rig.shown(R.id.retail_recycler))
        assertEquals("第1张/共2张", rig.progress)
        rig.reply(heartbeat(tasks(1, 2, 3), ""","display_mode":"queue""""))
        rig.beat("queue: media") { rig.progress.endsWith("共3张") }
        assertTrue(rig.shown(R.id.view_pager))
    }

    @Test
    fun mediaComesBackAfterRetailWithAnUnchangedList() {
        rig.start(heartbeat(tasks(1, 2)))
        rig.waitFor("pager") { rig.shown(R.id.view_pager) }
        rig.reply(heartbeat(tasks(1, 2), retail("9.9")))
        rig.beat("retail") { rig.shown(R.id.retail_recycler) }
        rig.reply(heartbeat(tasks(1, 2)))
        rig.beat("media") { !rig.shown(R.id.retail_recycler) }
        assertTrue(rig.shown(R.id.view_pager))
    }
}
