/*
 * Emits a Water droplet from its own position each time accumulated time reaches the cooldown. It
 * then updates every live droplet and discards the dead ones.
 */
package com.peldezo.flicker

import android.graphics.Bitmap

class Dripper(
    x : Float,
    y : Float,
    var currentTime : Float = 0f,
    val dropletCooldown : Float,
    val dropletWidth : Float,
    val lifetime : Float,
    val damage : Int,
    val destination : V2,
    val child_bitmap : Bitmap?) : Entity(x, y, TILESIZE) {

    var droplets : MutableList<Water> = mutableListOf()

    override fun update(delta: Float) {

        currentTime += delta

        if (currentTime >= dropletCooldown) {
            // Resetting to zero drops any overshoot, so a cooldown of 1 with steps of 0.6 spawns
            // every 1.2.
            currentTime = 0f
            // centre the droplet within the 150px dripper
            val offset = V2(
                75f - dropletWidth / 2,
                75f - dropletWidth / 2)
            val droplet = Water(
                x,
                y,
                dropletWidth,
                dropletWidth,
                damage,
                lifetime,
                child_bitmap,
                destination,
                offset)

            droplets.add(droplet)
        }

        droplets.forEach {
            it.update(delta)
        }

        // Pruning runs after updating, so droplets that die this frame are gone before the next.
        droplets.removeAll{ !it.alive() }
    }
}
