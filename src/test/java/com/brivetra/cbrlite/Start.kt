/*
 * Runs the app against a real folder and prints what the first screen lists.
 */
package com.brivetra.cbrlite

import android.os.Environment
import org.junit.Test
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/**
 * The start (README): Robolectric hosts the app as a device would, with the folder given as
 * -Dfolder=... served as its Downloads folder and the storage request allowed. Prints the screen's
 * title and the names in its rows. Its name is outside surefire's test patterns, so the plain test run
 * leaves it out.
 */
class Start : AppTest() {
    @Test
    fun start() {
        val folder = File(System.getProperty("folder") ?: error("name a folder: -Dfolder=...")).absoluteFile
        val storage = Files.createTempDirectory("storage")
        // A link named like the Downloads folder makes the chosen folder appear as Downloads
        // without copying anything.
        Files.createSymbolicLink(storage.resolve(Environment.DIRECTORY_DOWNLOADS), folder.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        val main = main()
        println(title(main))
        rows(main).forEach { println("  $it") }
    }
}
