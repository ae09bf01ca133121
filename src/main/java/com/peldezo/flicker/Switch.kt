package com.peldezo.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * A single switch in the [level][Level] that is linked to a [Gate].
 * @param x the x coordinate to spawn this switch at
 * @param y the y coordinate to spawn this switch at
 * @param gate the [Gate] this switch belongs to
 * @property gate the [Gate] this switch belongs to
 * @property not_pressed the image to use when this switch hasn't been pressed
 * @property pressed   the image to use when this switch *has* been pressed
 */
class Switch(x:Float, y: Float,
             val gate: Gate,
             val not_pressed: Bitmap?,
             val pressed: Bitmap?)
    : Entity(x,y, TILESIZE, collisionTags = mutableListOf(L_INTERACT)) {

    /**
     * Whether or not this switch has been pressed. Setting this to `true` changes the sprite to
     * [pressed] and calls [Gate.tryClose] on [gate], while setting it to `false` swaps back
     * to [not_pressed]
     */
    var triggered = false
        set(new) {
            // The field is assigned first because the checks below read the getter. Assigning true
            // again calls tryClose again, since nothing compares against the old value.
            field = new
            bitmap = if (triggered) pressed else not_pressed
            if (triggered) gate.tryClose()
        }

    /**
     * Immediately adds this switch to the [gate]'s [Gate.switches],
     * and sets the default bitmap to [not_pressed]
     */
    init {
        // Registration happens at construction, so the gate already counts this switch before it
        // can be triggered.
        gate.switches.add(this)
        bitmap = not_pressed
    }

    /**
     * Draws this switch as normal, plus a line to its associated [gate] while it isn't triggered
     * @param canvas the canvas to draw on
     * @param paint the paint to draw with
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        super.draw(canvas, paint)
        // The link line uses the sprite's paint and is drawn only while unpressed.
        if (!triggered) {
            val start = getCenter()
            val end = gate.getCenter()
            canvas.drawLine(start.x, start.y, end.x, end.y, paint)
        }
    }

}
