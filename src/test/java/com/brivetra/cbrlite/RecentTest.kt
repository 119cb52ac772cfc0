/*
 * Tests the Recent list: a closed reader saves its page and tops Recent, reopening starts on that
 * page, and only archives closed in the last three days whose files still exist are listed, newest
 * first.
 */
package com.brivetra.cbrlite

import android.os.Looper
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RecentTest : AppTest() {
    @Test
    fun `a closed reader keeps its page and heads Recent, and reopening starts there`() {
        // b.cbr is newer, so it is row 0 and is read and closed first; a.cbr, closed last, heads
        // Recent.
        resource("pages.cbr", downloads.resolve("a.cbr")).setLastModified(System.currentTimeMillis() - 10000)
        resource("pages.cbr", downloads.resolve("b.cbr"))
        var main = main()
        for (row in listOf(0, 1)) {
            val reader = open(main, row)
            seek(reader.get(), 100)
            // Running the lifecycle to destroy makes the reader save its page and close time.
            reader.pause().stop().destroy()
            // Letting a second pass keeps the two close times apart, which the newest-first order
            // relies on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        main = main(held = true)
        assertEquals("Recent", title(main))
        assertEquals(listOf("a.cbr", "b.cbr"), rows(main))
        // Reopening b.cbr starts on its saved last page.
        assertEquals("3", text(open(main, 1).get(), R.id.curr))
    }

    @Test
    fun `Recent lists the archives closed in the last three days that still exist, newest first`() {
        val now = System.currentTimeMillis()
        // old.cbr is four days back, beyond the window, and gone.cbr has no file, so only new.cbz
        // and mid.cbr remain.
        val closed = mapOf("old.cbr" to now - 4 * 24 * 3600 * 1000L, "gone.cbr" to now - 1000, "new.cbz" to now - 2000, "mid.cbr" to now - 3000)
        // Realm.init must come before getDefaultInstance.
        Realm.init(app)
        Realm.getDefaultInstance().executeTransaction { realm ->
            for ((name, t) in closed) realm.createObject(rsave::class.java).also { it.name = downloads.resolve(name).canonicalPath; it.t = t }
        }
        for (name in listOf("old.cbr", "mid.cbr")) resource("pages.cbr", downloads.resolve(name))
        zip(downloads.resolve("new.cbz"), mapOf("p1.png" to png(60, 80)))
        assertEquals(listOf("new.cbz", "mid.cbr"), rows(main(held = true)))
    }
}
