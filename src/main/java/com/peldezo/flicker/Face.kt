/*
 * Draws the player's face over the player, nudged slightly toward the direction of motion. The
 * face tile is picked from the tileset by speed.
 */
package com.peldezo.flicker

import android.graphics.Canvas
import android.graphics.Paint

internal class Face(
    val faces : Tileset,
    val player : Player
) {

    fun draw(canvas: Canvas, paint: Paint) {

        val playerSpeed = player.momentum.abs()

        // A copy is used, so normal() never acts on player.momentum itself.
        var pos = V2(player.momentum.x, player.momentum.y)
        pos.normal()

        // if player on ground, don't look down
        if (player.onGround || player.onCeiling) {
            pos.y = 0f
        }

        // if player on wall, don't look at wall
        if (player.onLeftWall || player.onRightWall) {
            pos.x = 0f
        }

        // Keeps the nudge tiny, a small fraction of one unit.
        pos = pos.times(0.01f)

        pos += (player.worldPosition - V2(15f, 10f))

        // Both ranges are inclusive, so a speed of exactly 2000 picks tile 0.
        if (playerSpeed in 0f..2000f) {
            canvas.drawBitmap(
                faces.tiles[0][0]!!,
                pos.x,
                pos.y,
                paint
            )
        }
        else if (playerSpeed in 2000f..2500f) {
            canvas.drawBitmap(
                faces.tiles[1][0]!!,
                pos.x,
                pos.y,
                paint
            )
        }
        else if (player.momentum.y >= MAX_VELOCITY_Y && !player.onGround) {
            // Above 2500, tile 2 shows only when airborne with y momentum at or past
            // MAX_VELOCITY_Y.
            canvas.drawBitmap(
                faces.tiles[2][0]!!,
                pos.x,
                pos.y,
                paint
            )
        }
        else {
            canvas.drawBitmap(
                faces.tiles[1][0]!!,
                pos.x,
                pos.y,
                paint
            )
        }
    }
}
