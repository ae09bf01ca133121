package com.peldezo.flicker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the game as Android does, with Robolectric as the host:
 * mvn -B -q test -Dtest=Start [-Dlevel=Level1] [-Dseconds=3]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun startTheGame() {
        val controller = start()
        println("Level select: " + levelButtons(controller.get()).joinToString { "[${it.text}]" })
        val level = System.getProperty("level") ?: return
        press(controller.get(), level)
        val game = controller.get().game!!
        Thread.sleep(1000L * (System.getProperty("seconds") ?: "3").toInt())
        controller.pause()
        println("Playing $level. Frames posted: ${game.screen.framesPosted.get()}")
        println("Last frame drew:\n" + drawn(game.screen.lastFrame))
    }
}
