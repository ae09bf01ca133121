/*
 * Exercises the game's rules on levels built from the bundled game data, under Robolectric and
 * without the session loop. Each test builds a Level and a Player through the shared helpers. It
 * then reaches a state either with step, which repeats the loop's level update, collision and
 * player update with a fixed delta, or by calling level.update, player.collision and player.update
 * by hand. Drawing checks read Robolectric's recording canvas, searching its description for
 * sprite names or taking its drawn text events.
 */
package com.peldezo.flicker

import android.graphics.Canvas
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /**
     * View size handed to Level.draw; only the text and water test uses it.
     */
    private val screen = V2(160f, 235f)

    @Test
    fun levelsHoldEachEntityWhereTheGameDataPutsIt() {
        // The expected coordinates are where the level data places each entity, so a change to the
        // asset file has to be mirrored here.
        val tutorial = level("Tutorial1")
        assertEquals(V2(150f, 600f), tutorial.playerPos)
        assertEquals(V2(1200f, 600f), (tutorial.goals.single() as Goal).worldPosition)
        assertEquals("Level1", (tutorial.goals.single() as Goal).to)
        assertEquals(V2(150f, 300f), (tutorial.text.single() as Text).worldPosition)
        assertEquals(V2(750f, 150f), (tutorial.decorativeTiles.single() as Entity).worldPosition)
        val level = level("Level1")
        assertEquals(V2(150f, 900f), level.playerPos)
        val gate = level.gates.single() as Gate
        assertEquals(V2(1200f, 150f), gate.worldPosition)
        // The data links the gate to one switch at 450, 900, the spot the gate test later presses.
        assertEquals(listOf(V2(450f, 900f)), gate.switches.map { it.worldPosition })
        assertEquals(V2(1500f, 150f), (level.drippers.single() as Dripper).worldPosition)
        assertEquals(V2(900f, 600f), (level.refreshers.single() as Refresher).worldPosition)
        // The slider is checked by its target, not its position, because its position moves once
        // the level updates.
        assertEquals(V2(600f, 450f), (level.sliders.single() as Slider).target)
        assertEquals(listOf(V2(750f, 1050f), V2(900f, 1050f)), level.water.map { (it as Water).worldPosition })
        assertEquals("Tutorial1", (level.goals.single() as Goal).to)
    }

    @Test
    fun twoJumpsInTheAirUntilTheGroundGivesThemBack() {
        val level = level("Tutorial1")
        val player = playerIn(level)
        // Fifty steps of 0.02 s, one second of game time, pass before the first flick.
        step(player, level, times = 50)
        player.addFlick(V2(0f, -3000f))
        // One flick spends one of the two jumps.
        assertEquals(1, player.jumps)
        assertTrue(player.momentum.y < 0f)
        step(player, level, times = 5)
        player.addFlick(V2(-2000f, -3000f))
        assertEquals(0, player.jumps)
        // The momentum is copied so that a third flick, made with no jumps left, can be shown to
        // change nothing.
        val momentum = V2(player.momentum.x, player.momentum.y)
        player.addFlick(V2(0f, -3000f))
        assertEquals(momentum, player.momentum)
        // any stops at the first step that finds the player on the ground, so this fails only
        // after 100 steps (two seconds) in the air.
        assertTrue((1..100).any { step(player, level); player.onGround })
        // The jump count is checked one step after the landing is first seen.
        step(player, level)
        assertEquals(2, player.jumps)
    }

    @Test
    fun thePlayerLandsOnRockIsStoppedByWallsAndCeilingsButNotByDecorativeTiles() {
        val level = level("Tutorial1")
        val player = playerIn(level)
        assertTrue((1..100).any { step(player, level); player.onGround })
        // 630 is the player's y at rest on the tutorial's rock floor.
        assertEquals(630f, player.y)
        player.worldPosition = V2(400f, 300f)
        player.jumps = 0
        // A leftward push from mid-air with no jumps left, so reaching the wall must both stop x
        // at 150 and give back two jumps.
        player.momentum = V2(-1750f, 0f)
        assertTrue((1..50).any { step(player, level); player.onLeftWall })
        assertEquals(150f, player.x)
        assertEquals(2, player.jumps)
        // Straight up from x 750, the player passes the decorative tile at 750, 150 and must still
        // end on a ceiling at y 150.
        player.worldPosition = V2(750f, 350f)
        player.momentum = V2(0f, -1500f)
        assertTrue((1..50).any { step(player, level); player.onCeiling })
        assertEquals(150f, player.y)
    }

    @Test
    fun waterKills() {
        val level = level("Level1")
        val player = playerIn(level)
        // 750, 900 lies above the water tile at 750, 1050, with y growing downward, so at most
        // fifty steps of falling must reach it.
        player.worldPosition = V2(750f, 900f)
        assertTrue((1..50).any { step(player, level); level.state == PlayState.DEAD })
    }

    @Test
    fun dropletsCostTheirDamageThenHalfASecondOfSafety() {
        val level = level("Level1")
        val player = playerIn(level)
        val dripper = level.drippers.single() as Dripper
        // Two half-second level updates let the dripper release a droplet. The player is then
        // moved onto it and collision runs with zero movement, so the hit comes from overlap
        // alone.
        fun nextDropletHits() {
            level.update(0.5f)
            level.update(0.5f)
            player.worldPosition = dripper.droplets.single().worldPosition
            player.collision(level, V2(0f, 0f))
        }
        nextDropletHits()
        assertEquals(4, player.health)
        val canvas = Canvas()
        player.draw(canvas, Paint())
        // Each spark drawable in the recorded draw calls stands for one point of health: four
        // sparks for four health.
        assertEquals(4, Shadow.extract<ShadowLegacyCanvas>(canvas).description.split("drawable/spark").size - 1)
        // A second hit costs nothing, because the safety time runs only on player.update and the
        // level updates in nextDropletHits do not shorten it.
        nextDropletHits()
        assertEquals(4, player.health)
        player.update(0.5f)
        // With one health left the next droplet kills, and the level records that as DEAD.
        player.health = 1
        nextDropletHits()
        assertEquals(PlayState.DEAD, level.state)
    }

    @Test
    fun pressingTheButtonClosesTheGateAndStopsItsDrops() {
        val level = level("Level1")
        val player = playerIn(level)
        val gate = level.gates.single() as Gate
        // A tenth of a second of level time is enough for the open gate to have droplets.
        level.update(0.1f)
        assertTrue(gate.droplets.isNotEmpty())
        player.worldPosition = V2(450f, 900f)
        player.collision(level, V2(0f, 0f))
        assertTrue(gate.closed)
        // The droplets are checked after a further 2.1 seconds, by which time the closed gate must
        // have none.
        level.update(2f)
        level.update(0.1f)
        assertTrue(gate.droplets.isEmpty())
    }

    @Test
    fun aGateClosesOnlyOnceAllOfItsSwitchesArePressed() {
        val gate = Gate(0f, 0f, 1f, V2(0f, 600f), null, null, null)
        // The gate is passed to each Switch, and setting triggered changes gate.closed with no
        // update call in between.
        val first = Switch(300f, 0f, gate, null, null)
        val second = Switch(600f, 0f, gate, null, null)
        first.triggered = true
        assertFalse(gate.closed)
        second.triggered = true
        assertTrue(gate.closed)
    }

    @Test
    fun aRefresherGivesBackOneJumpAndHidesForThreeSeconds() {
        val level = level("Level1")
        val player = playerIn(level)
        val refresher = level.refreshers.single() as Refresher
        // A refresher has no height: the player takes it by crossing its top edge.
        player.worldPosition = refresher.worldPosition - V2(0f, 60f)
        // The jumps are already full, so this touch must leave the refresher available.
        player.collision(level, V2(0f, 0f))
        assertEquals(2, player.jumps)
        assertFalse(refresher.onCooldown())
        player.jumps = 0
        // Two touches give back only one jump: the first starts the cooldown, so the second finds
        // the refresher hidden.
        player.collision(level, V2(0f, 0f))
        player.collision(level, V2(0f, 0f))
        assertEquals(1, player.jumps)
        // The bitmap is kept so the test can see the sprite change while the cooldown runs.
        val frame = refresher.bitmap
        // 2.9 s is still inside the three-second cooldown; the further 0.2 s ends it.
        level.update(2.9f)
        assertNotSame(frame, refresher.bitmap)
        assertTrue(refresher.onCooldown())
        level.update(0.2f)
        player.collision(level, V2(0f, 0f))
        assertEquals(2, player.jumps)
    }

    @Test
    fun aSliderGoesToItsTargetAndBackAndCarriesThePlayer() {
        val level = level("Level1")
        val slider = level.sliders.single() as Slider
        val player = playerIn(level)
        // The player starts above the slider and falls onto it.
        player.worldPosition = V2(300f, 330f)
        step(player, level, times = 50)
        // The asserted x values fit a slider that moves 150 a second from x 300 toward 600 and
        // back: 1 s gives 450, 1.9 s gives 585, and 3.9 s, 1.9 s after the turn, gives 315. The
        // player has a looser tolerance because it follows through collision.
        assertEquals(450f, slider.x, 0.1f)
        assertEquals(450f, player.x, 10f)
        step(player, level, times = 45)
        assertEquals(585f, slider.x, 0.1f)
        assertEquals(585f, player.x, 10f)
        assertTrue(player.onGround)
        step(player, level, times = 100)
        assertEquals(315f, slider.x, 0.1f)
        assertEquals(315f, player.x, 10f)
        // Landing on rock, or a restart, takes away what the slider gave.
        player.worldPosition = level.playerPos
        // A 40-unit move down from the start position onto rock is a landing, so sliderMomentum
        // must be cleared.
        player.collision(level, V2(0f, 40f))
        assertEquals(V2(0f, 0f), player.sliderMomentum)
        player.sliderMomentum = V2(40f, 0f)
        player.reset()
        assertEquals(V2(0f, 0f), player.sliderMomentum)
    }

    @Test
    fun textIsDrawnAtItsPlaceAndStillWaterIsLouderNearer() {
        val tutorial = level("Tutorial1")
        val canvas = Canvas()
        tutorial.draw(playerIn(tutorial), screen, canvas, Paint())
        // The first drawn text event holds both the string and its coordinates, which must equal
        // the Text entity's world position.
        val text = Shadow.extract<ShadowLegacyCanvas>(canvas).getDrawnTextEvent(0)
        assertEquals("Flick the screen to jump", text.text)
        assertEquals(V2(150f, 300f), V2(text.x, text.y))
        val level = level("Level1")
        val player = playerIn(level)
        player.worldPosition = V2(450f, 900f)
        level.draw(player, screen, Canvas(), Paint())
        // The volumes are read after draw, which sets them from where the player stands.
        val far = level.stillWaterVolume
        // Moving from x 450 to x 600 brings the player nearer the water tiles at x 750 and 900.
        player.worldPosition = V2(600f, 900f)
        level.draw(player, screen, Canvas(), Paint())
        assertTrue(far > 0f && level.stillWaterVolume > far)
        // The farther still tile leaves the moving water silent.
        assertEquals(0f, level.movingWaterVolume)
    }
}
