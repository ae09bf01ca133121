package com.peldezo.flicker

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * A simple class used to detect user flicks (swipes) and
 * assigns them to the player
 */
class FlickDetector : GestureDetector.SimpleOnGestureListener() {

    var player: Player? = null
    var pressed: Boolean = false

    // when a user places finger on the screen
    override fun onDown(e: MotionEvent?): Boolean {
        player?.let {
            // Flags a press only while the player has jumps left; with no player it stays false.
            if (it.jumps > 0) {
                pressed = true
            }
        }
        // GestureDetector only delivers later events such as onFling when onDown returns true.
        return true
    }

    // when a user flings the screen (e.g. removes their finger)
    override fun onFling(
        event1: MotionEvent,
        event2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {

        // reset bool
        pressed = false

        // Fling velocity in pixels per second, passed unscaled as momentum.
        val momentum = V2(velocityX, velocityY)
        player?.addFlick(momentum)

        return true
    }
}
