/*
 * Runs whole play sessions started from the title screen, with the game loop on another thread
 * posting frames to ShadowDisplaySurface's display. Because the loop runs alongside the test,
 * tests wait on the frame counter or on game state with waitFor. To move the player mid-play, a
 * test pauses the activity, edits the player and resumes, so the loop is not moving it at the same
 * time. The player and level are read through field on every access, so a restart or a level
 * change is seen.
 */
package com.peldezo.flicker

import android.view.MotionEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LevelSessionTest {
    private lateinit var controller: ActivityController<TitleScreen>
    private val game get() = controller.get().game!!
    private val player get() = game.field<Player>("player")
    private val level get() = game.field<Level>("level")

    /**
     * Notes the count now and waits up to five seconds for more than five further frames; false
     * means the loop has stopped or stalled.
     */
    private fun framesGoOn(): Boolean = game.screen.framesPosted.get().let { seen -> waitFor { game.screen.framesPosted.get() > seen + 5 } }

    /** Stops the loop so that the test can move the player, as onPause does. */
    private fun pause() {
        controller.pause()
        // The 100 ms sleep gives the loop thread time to finish the frame in progress after the
        // pause.
        Thread.sleep(100)
    }

    @After
    fun stop() {
        // Pausing after each test stops that test's loop before the next one starts.
        controller.pause()
    }

    @Test
    fun aLevelButtonBuildsTheLevelAndItsLoopDrawsEachFrame() {
        controller = play("Level1")
        assertTrue(framesGoOn())
        assertEquals(V2(150f, 900f), level.playerPos)
        assertEquals(150f, player.x)
        val frame = drawn(game.screen.lastFrame)
        // "flicker " keeps its trailing space so the match cannot be made by flicker_face alone.
        for (sprite in listOf("rock_tileset", "button_up", "firepit", "refresher", "flicker ", "flicker_face", "spark"))
            assertTrue(sprite, "drawable/$sprite" in frame)
        assertTrue(framesGoOn())
    }

    @Test
    fun aSwipeMakesThePlayerJumpWithItsSound() {
        controller = play("Tutorial1")
        assertTrue(waitFor { player.onGround })
        val ground = player.y
        // The swipe lands while the display waits for its next refresh, between two updates.
        val frames = game.screen.framesPosted.get()
        assertTrue(waitFor { game.screen.framesPosted.get() > frames })
        // The short sleep places the touches after the frame was posted rather than at the same
        // instant.
        Thread.sleep(5)
        // An upward swipe at x 160 from y 400 to 200, with the events 10 ms apart.
        val swipe = listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 200f)
        for ((i, touch) in swipe.withIndex())
            controller.get().onTouchEvent(MotionEvent.obtain(0, 10L * i, touch.first, 160f, touch.second, 0))
        assertTrue(waitFor { player.y < ground - 100 })
        assertEquals(1, player.jumps)
        assertTrue(waitFor { game.jumpSound.isPlaying })
    }

    @Test
    fun waterRestartsTheLevelWithFullHealth() {
        controller = play("Level1")
        // The test waits for loading to finish before it pauses, so the loop is already playing
        // Level1.
        assertTrue(waitFor { level.levelsLoaded })
        val drowning = level
        pause()
        player.worldPosition = V2(750f, 900f)
        player.health = 3
        controller.resume()
        // The identity check shows that a restart builds a new Level rather than reusing the
        // drowned one.
        assertTrue(waitFor { level !== drowning && level.state == PlayState.PLAYING })
        assertEquals(5, player.health)
        assertEquals(150f, player.x)
        assertTrue(framesGoOn())
    }

    @Test
    fun theGoalSavesTheResultUnlocksItsLevelAndPlayGoesOnThere() {
        // Only Tutorial1 is saved, so reaching its goal has to add Level1.
        context.openFileOutput("saveData.json", 0).use { it.write("{Tutorial1: 0}".toByteArray()) }
        controller = play("Tutorial1")
        assertTrue(waitFor { level.levelsLoaded })
        pause()
        player.worldPosition = V2(1200f, 600f)
        // The health at the goal, 4, becomes Tutorial1's saved result.
        player.health = 4
        controller.resume()
        assertTrue(waitFor { level.levelName == "Level1" && level.state == PlayState.PLAYING })
        val saved = JSONObject(context.openFileInput("saveData.json").bufferedReader().use { it.readText() })
        // Tutorial1's result is raised from 0 to 4, and Level1 appears with 0, which unlocks it.
        assertEquals("{\"Tutorial1\":4,\"Level1\":0}", saved.toString())
        assertEquals(150f, player.x)
    }

    @Test
    fun pauseStopsTheLoopAndItsSoundsAndResumeStartsThemAgain() {
        controller = play("Level1")
        assertTrue(framesGoOn())
        val sounds = listOf(game.stillWaterSound, game.movingWaterSound, game.slidingSound)
        // A device answers a call in the wrong state with an error and the sound stays silent.
        sounds.forEach { shadowOf(it).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        controller.pause()
        val frames = game.screen.framesPosted.get()
        // After pause, no more than five frames may follow, and the counter check after it shows
        // that none did.
        assertFalse(framesGoOn())
        assertEquals(frames, game.screen.framesPosted.get())
        assertTrue(sounds.none { it.isPlaying })
        controller.resume()
        assertTrue(framesGoOn())
        assertTrue(sounds.all { it.isPlaying })
    }
}
