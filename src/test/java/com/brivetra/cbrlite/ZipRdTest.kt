/*
 * Tests the cbz reader: page count, first page and a page remembered across close and reopen, plus
 * the corrupt-file toast for a zip that holds no page-sized entry.
 */
package com.brivetra.cbrlite

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ZipRdTest : AppTest() {
    @Test
    fun `a cbz opened from its row shows its pages and is in Recent after it is closed, starting again there`() {
        // Pages are stored out of order, and the small ComicInfo.xml falls under the size filter,
        // so three pages show, p1 (60 wide) first.
        val pages = mapOf("p2.png" to png(70, 100), "p1.png" to png(60, 100), "p3.png" to png(70, 100), "ComicInfo.xml" to "<ComicInfo/>".toByteArray())
        zip(downloads.resolve("b.cbz"), pages)
        val main = main()
        val first = open(main, 0)
        assertEquals("3", text(first.get(), R.id.pgCount))
        assertEquals(60, (page(first.get()).drawable as BitmapDrawable).bitmap.width)
        // 50 % of 3 pages is index 1, so reopening shows 2.
        seek(first.get(), 50)
        first.pause().stop().destroy()
        val recent = main(held = true)
        assertEquals(listOf("b.cbz"), rows(recent))
        assertEquals("2", text(open(recent, 0).get(), R.id.curr))
    }

    @Test
    fun `a zip with no page-sized entry says it is corrupt`() {
        val main = main()
        // The only entry is far under 9000 bytes, so the page list is empty.
        main.opZipFile(zip(downloads.resolve("small.cbz"), mapOf("ComicInfo.xml" to "<ComicInfo/>".toByteArray())))
        Robolectric.buildActivity(ZipRd::class.java, shadowOf(main).nextStartedActivity).setup()
        assertEquals("File is corrupt or unsupported", ShadowToast.getTextOfLatestToast())
    }
}
