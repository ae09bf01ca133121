/*
 * An interactable tile that goes hidden for REFRESHER_COOLDOWN seconds after setCooldown. update
 * counts the time back up, and the tile draws only once the count has reached the cooldown again.
 */
package com.peldezo.flicker

import android.graphics.Canvas
import android.graphics.Paint

const val REFRESHER_COOLDOWN = 3f

class Refresher(x: Float, y: Float) : Entity(x, y, TILESIZE, 0f, mutableListOf(L_INTERACT)) {
    /**
     * Starting at the full cooldown makes a new refresher ready and visible at once.
     */
    var refreshTime = REFRESHER_COOLDOWN

    fun onCooldown() : Boolean = (refreshTime < REFRESHER_COOLDOWN)
    fun setCooldown() {
        refreshTime = 0f
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        if(!onCooldown())
            super.draw(canvas, paint)
    }

    override fun update(delta: Float) {
        if(onCooldown()) refreshTime += delta
    }
}
