/*
 * Shared setup for the Robolectric tests: loading game data and levels from the app's assets,
 * placing a player, stepping the rules in the loop's order, reading LevelSession's private fields
 * by reflection, polling for conditions that another thread makes true, and driving the title
 * screen's level buttons.
 */
package com.peldezo.flicker

import android.content.Context
import android.graphics.Canvas
import android.widget.Button
import android.widget.LinearLayout
import com.peldezo.flicker.stubs.MediaDevice
import com.peldezo.flicker.stubs.ShadowDisplaySurface
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Each call opens and parses the asset again, so every Level gets its own JSONObject.
 */
fun gameData() = JSONObject(context.assets.open("Flicker.json").bufferedReader().use { it.readText() })

fun level(name: String) = Level(context, name, gameData(), false)

/** A player placed at the level's Player entity, as LevelSession's NEW state does. */
fun playerIn(level: Level) = Player(context, 0f, 0f, V2(0.4f, 0.6f)).also { it.worldPosition = level.playerPos }

/** One pass of LevelSession.update with a fixed delta. */
fun step(player: Player, level: Level, delta: Float = 0.02f, times: Int = 1) = repeat(times) {
    // The order follows the loop: the level moves first, then collision takes this frame's move
    // (momentum scaled by delta, plus sliderMomentum unscaled), then the player updates.
    level.update(delta)
    player.collision(level, player.momentum * delta + player.sliderMomentum)
    player.update(delta)
}

/**
 * Fields are looked up by name at run time, so renaming one in LevelSession breaks the tests only
 * when they run.
 */
@Suppress("UNCHECKED_CAST")
fun <T> LevelSession.field(name: String) =
    LevelSession::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun waitFor(seconds: Double = 5.0, condition: () -> Boolean): Boolean {
    val end = System.nanoTime() + (seconds * 1e9).toLong()
    // Polls every 5 ms until the deadline, then checks one last time, so a condition met right at
    // the end still counts. It returns false rather than throwing.
    while (System.nanoTime() < end) if (condition()) return true else Thread.sleep(5)
    return condition()
}

/** Starts TitleScreen as Android does. */
fun start(): ActivityController<TitleScreen> {
    // Sound lengths are registered before the activity is built, so its media players find them.
    MediaDevice.install(context)
    return Robolectric.buildActivity(TitleScreen::class.java).setup()
}

fun press(title: TitleScreen, levelName: String) =
    levelButtons(title).first { it.text.toString().replace(" ", "") == levelName }.performClick()

fun play(levelName: String) = start().also { press(it.get(), levelName) }

fun levelButtons(title: TitleScreen) = title.findViewById<LinearLayout>(R.id.buttonHolder)!!.let { holder ->
    (0 until holder.childCount).map { holder.getChildAt(it) as Button }.filter { it.id != R.id.deleter }
}

/**
 * LevelSession is a SurfaceView, so its shadow holds the display that records the posted frames.
 */
val LevelSession.screen get() = Shadow.extract<ShadowDisplaySurface>(this).display

fun drawn(canvas: Canvas?): String = Shadow.extract<ShadowLegacyCanvas>(canvas).description
