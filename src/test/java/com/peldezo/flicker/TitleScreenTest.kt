/*
 * Checks the level select against saveData.json in app storage: which levels get buttons, which
 * background each button gets for its saved health, the default save written on first start, the
 * delete button, and the three-finger return from play. Tests write the save file before start, so
 * the activity reads it when it builds its buttons.
 */
package com.peldezo.flicker

import android.view.MotionEvent
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class TitleScreenTest {
    /**
     * The resource id the button's background drawable was made from.
     */
    private fun Button.background() = shadowOf(background).createdFromResId
    private fun saved() = JSONObject(context.openFileInput("saveData.json").bufferedReader().use { it.readText() })
    private fun save(json: String) = context.openFileOutput("saveData.json", 0).use { it.write(json.toByteArray()) }

    @Test
    fun levelSelectShowsOnlySavedLevelsWithTheirHealth() {
        save("{Tutorial1: 2}")
        val buttons = levelButtons(start().get())
        assertEquals(listOf("Tutorial 1"), buttons.map { it.text.toString() })
        // Health 2 of 5 is 40 percent, hence level_40. Only the saved Tutorial1 gets a button.
        assertEquals(R.drawable.level_40, buttons[0].background())
        save("{Tutorial1: 5, Level1: 0}")
        // A new start builds a new activity that reads the rewritten file: 5 of 5 gives level_100
        // and 0 gives level_0.
        val again = levelButtons(start().get())
        assertEquals(listOf(R.drawable.level_100, R.drawable.level_0), again.map { it.background() })
    }

    @Test
    fun firstStartWritesTheDefaultSaveAndOnlyHigherResultsAreStored() {
        val buttons = levelButtons(start().get())
        assertEquals(listOf("Tutorial 1", "Level 1"), buttons.map { it.text.toString() })
        // With no save file, starting writes the default, with every level at 0.
        assertEquals("{\"Tutorial1\":0,\"Level1\":0}", saved().toString())
        TitleScreen.updateSaveFile("Level1", 3)
        // A lower result, 2 after 3, is not stored, and Tutorial1 with no result keeps its 0.
        TitleScreen.updateSaveFile("Level1", 2)
        TitleScreen.updateSaveFile("Tutorial1")
        assertEquals("{\"Tutorial1\":0,\"Level1\":3}", saved().toString())
    }

    @Test
    fun deleteSaveRestoresTheDefaultAndRebuildsTheMenu() {
        save("{Tutorial1: 5, Level1: 4}")
        val title = start().get()
        title.findViewById<Button>(R.id.deleter)!!.performClick()
        assertEquals("{\"Tutorial1\":0,\"Level1\":0}", saved().toString())
        assertEquals(listOf(R.drawable.level_0, R.drawable.level_0), levelButtons(title).map { it.background() })
    }

    @Test
    fun threeFingersDuringPlayReturnToTheLevelSelectWithSavedResults() {
        val controller = play("Tutorial1")
        val title = controller.get()
        val display = title.game!!.screen
        assertTrue(waitFor { display.framesPosted.get() > 5 })
        TitleScreen.updateSaveFile("Tutorial1", 4)
        val fingers = (0..2).map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
        val places = (0..2).map { MotionEvent.PointerCoords().apply { x = 100f * it; y = 200f } }.toTypedArray()
        // The pointer index bits set to 2 make this the third finger going down.
        val action = MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        title.onTouchEvent(MotionEvent.obtain(0, 0, action, 3, fingers, places, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // 4 of 5 gives level_80, so the rebuilt menu shows the result saved during play.
        assertEquals(R.drawable.level_80, levelButtons(title)[0].background())
        Thread.sleep(100)
        val frames = display.framesPosted.get()
        Thread.sleep(200)
        // The frame count stays the same over 200 ms, so the loop has stopped.
        assertEquals(frames, display.framesPosted.get())
        // Another level releases the sounds of the one left, and so does closing the game.
        val left = title.game!!
        press(title, "Level1")
        // Taking the activity through pause, stop and destroy is how closing the game is run.
        controller.pause().stop().destroy()
        for (game in listOf(left, title.game!!))
            for (sound in listOf(game.jumpSound, game.stillWaterSound, game.movingWaterSound, game.slidingSound))
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state)
    }
}
