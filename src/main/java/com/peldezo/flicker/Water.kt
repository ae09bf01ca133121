/*
 * A damage entity that slides linearly from initialPosition toward destination plus
 * destinationOffset as update accumulates delta over its lifetime. A negative lifetime makes it
 * never expire and never move.
 */
package com.peldezo.flicker

import android.graphics.Bitmap

class Water(
    x: Float, y: Float, width: Float, height: Float = width,
    val damage: Int, val lifetime: Float, bitmap: Bitmap?,
    var destination: V2, var destinationOffset: V2 = V2(0, 0)
) : Entity(x, y, width, height, mutableListOf(L_DAMAGE), bitmap) {

    var currentLifetime: Float = 0f

    fun alive(): Boolean {
        // A lifetime of 0 is never alive, since neither comparison holds.
        return (currentLifetime < lifetime) || (lifetime < 0f)
    }

    override fun update(delta: Float) {
        if (lifetime > 0f) {
            currentLifetime += delta
            // The ratio is not clamped: with lifetime 2, delta 1 gives the midpoint, and later
            // calls move past destination.
            val ratio: Float = currentLifetime / lifetime
            worldPosition = (
                destination * ratio
                        + initialPosition * (1f - ratio) + destinationOffset
            )
        }
    }

}
