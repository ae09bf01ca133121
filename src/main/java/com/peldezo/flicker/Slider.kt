/*
 * Moves back and forth between initialPosition and target, one full trip per roundTrip seconds. It
 * records each frame's displacement in momentum, which LevelSession adds unscaled to the player's
 * movement.
 */
package com.peldezo.flicker

import android.graphics.Bitmap

class Slider(
    x: Float,
    y: Float,
    val roundTrip: Float,
    val target: V2,
    bitmap: Bitmap? = null
) : Entity(x, y, TILESIZE, 0f, mutableListOf(L_COLLISION)) {
    var currentTime = 0f
    var momentum : V2 = V2(0,0)

    override fun update(delta: Float) {
        currentTime += delta

        if(currentTime > roundTrip) currentTime -= roundTrip
        // With roundTrip 4 and time 3.5, u is 0.75. In the return half this gives 0.75 of
        // initialPosition plus 0.25 of target.
        val u = (currentTime / (roundTrip/2)) % 1f
        val v = 1f - u
        val oldPos = worldPosition
        worldPosition =
            if(currentTime <= roundTrip/2f) initialPosition*v + target*u
            else initialPosition*u + target*v
        // This is a distance per frame, not a velocity.
        momentum = worldPosition - oldPos
    }
}
