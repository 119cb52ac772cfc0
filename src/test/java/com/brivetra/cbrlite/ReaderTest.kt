/*
 * Tests the cbr reader and shared page behaviour: the page count and first bitmap, seeking to the
 * middle and the end, the overlay toggled by taps, the corrupt-file toast and how a swipe is split
 * between a page and the pager when the page is and is not zoomed.
 */
package com.brivetra.cbrlite

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ReaderTest : AppTest() {
    @Test
    fun `a cbr opened from its row shows its pages, seeks and toggles the overlay on a tap`() {
        resource("pages.cbr", downloads.resolve("a.cbr"))
        val reader = open(main(), 0).get()
        // pages.cbr holds three pages, the first 80 by 64.
        assertEquals("3", text(reader, R.id.pgCount))
        assertEquals("1", text(reader, R.id.curr))
        val first = (page(reader).drawable as BitmapDrawable).bitmap
        assertEquals(80 to 64, first.width to first.height)
        // 50 % of 3 pages is index 1, shown as 2; 100 % goes to the last page.
        seek(reader, 50)
        assertEquals("2", text(reader, R.id.curr))
        seek(reader, 100)
        assertEquals("3", text(reader, R.id.curr))

        val optview = reader.findViewById<View>(R.id.optview)
        for (shown in listOf(View.GONE, View.VISIBLE)) {
            touch(page(reader), MotionEvent.ACTION_DOWN, 100f to 100f)
            touch(page(reader), MotionEvent.ACTION_UP, 100f to 100f)
            // Idling a second lets any delayed tap handling run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(shown, optview.visibility)
        }
    }

    @Test
    fun `an archive with no pages says it is corrupt`() {
        downloads.resolve("bad.cbr").writeText("not a rar")
        open(main(), 0)
        assertEquals("File is corrupt or unsupported", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `a flat swipe on an unzoomed page goes to the pager, a zoomed page that can still pan keeps it`() {
        resource("pages.cbr", downloads.resolve("a.cbr"))
        zip(downloads.resolve("b.cbz"), mapOf("p1.png" to png(90, 120)))
        val main = main()
        for (row in 0..1) {
            val reader = open(main, row).get()
            var pagerMayTake = false
            // The flag starts false, so the check after the first swipe passes only if the page
            // allowed interception while moving.
            pages(reader).addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) {
                    pagerMayTake = !disallow
                }
            })
            val page = page(reader)
            touch(page, MotionEvent.ACTION_DOWN, 200f to 300f)
            // A flat swipe 20 pixels left and 3 down.
            touch(page, MotionEvent.ACTION_MOVE, 180f to 303f)
            assertTrue(pagerMayTake)
            touch(page, MotionEvent.ACTION_UP, 180f to 303f)

            touch(page, MotionEvent.ACTION_DOWN, 150f to 300f)
            // Two fingers 20 apart, then 100 apart: the span grows fivefold, so zoom reaches 5.
            touch(page, MotionEvent.ACTION_MOVE, 150f to 300f, 170f to 300f)
            touch(page, MotionEvent.ACTION_MOVE, 110f to 300f, 210f to 300f)
            touch(page, MotionEvent.ACTION_UP, 110f to 300f)
            assertTrue(page.canScrollHorizontally(1) && page.canScrollHorizontally(-1))
            // A one-finger pan of 20 pixels on the zoomed page, which still has room to move left.
            touch(page, MotionEvent.ACTION_DOWN, 200f to 300f)
            touch(page, MotionEvent.ACTION_MOVE, 180f to 303f)
            assertFalse(pagerMayTake)
            assertTrue(page.canScrollHorizontally(1))
            // Back at zoom 1 the page scrolls neither way, so swipes go to the pager again.
            page.resetZoom()
            assertFalse(page.canScrollHorizontally(1) || page.canScrollHorizontally(-1))
        }
    }
}
