/*
 * A spark that drifts upward with random sideways meander. Every SPARK_LIFETIME seconds it jumps
 * back to a random point around the player's centre, which keeps sparks around the player.
 */
package com.peldezo.flicker

import android.graphics.Bitmap

internal class Spark(x: Float, y: Float, val player: Player, bitmap: Bitmap) :
    Entity(x, y) {
    var currentLifetime = 0f
    init {
        this.bitmap = bitmap
    }

    override fun update(delta: Float) {
        currentLifetime += delta
        if(currentLifetime >= SPARK_LIFETIME) {
            worldPosition = player.worldPosition + V2(player.width/2, player.height/2) + randDir(SPARK_SPREAD_X, SPARK_SPREAD_Y)
            currentLifetime = 0f
        }
        worldPosition = worldPosition +  (V2.UP + randDir(SPARK_MEANDER, SPARK_MEANDER/2) * SPARK_SPEED * delta)
    }

    private fun randDir(x: Int, y: Int) : V2 =
        V2(x/2 - (0 until x).random(), y/2 - (0..y).random())
}
