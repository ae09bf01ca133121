package com.peldezo.flicker

import android.graphics.Canvas
import android.graphics.Paint

/**
 * A simple, nonsolid [entity][Entity] that draws a bit of text to the screen. This is just used
 * for level instructions
 * @param x the x coordinate to spawn this text in
 * @param y the y coordinate to spawn this text in
 * @param text the text to print
 */
class Text(x: Float, y: Float, private val text: String) : Entity(x, y) {

    /**
     * Draws this text at this entity's position
     * @param canvas the canvas to draw the text on
     * @param paint the paint to draw the text with
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        // This changes the shared paint, so size 50 stays for anything drawn later with it. The y
        // given to drawText is the text baseline.
        paint.textSize = 50f
        canvas.drawText(text,x,y,paint)
    }

}
