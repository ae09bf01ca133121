/*
 * Emits a water droplet every TIME_BETWEEN_DRIPS seconds while the gate is open, and keeps
 * updating droplets already in flight until each one dies. Each droplet flies toward destination
 * from a spread of random offsets. tryClose shuts the gate only when all linked switches are
 * triggered, and draw connects it by lines to the switches still untriggered.
 */
package com.peldezo.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

const val DROPLET_DAMAGE = 5
const val DROPLET_WIDTH = 25f
const val SPREAD_X = 100
const val SPREAD_Y = 75
const val TIME_BETWEEN_DRIPS = 0.05f

class Gate(
    x: Float,
    y: Float,
    val lifetime: Float,
    val destination: V2,
    val gate_open: Bitmap?,
    val gate_closed: Bitmap?,
    val droplet_bitmap: Bitmap?
    ) :
    Entity(x, y, TILESIZE)
{
    var currentTime = 0f
    var switches = mutableListOf<Switch>()
    var closed = false
    var droplets = mutableListOf<Water>()

    init {
        bitmap = gate_open
    }

    /**
     * Starts at true and ANDs in each switch, so a gate with an empty switch list closes on the
     * first call.
     */
    fun tryClose() {
        closed = true
        for (s in switches) {
            closed = closed && s.triggered
        }
        if(closed) {
            bitmap = gate_closed
        }
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        super.draw(canvas, paint)

        for (s in switches) {
            if(!s.triggered) {
                var p1 = this.getCenter()
                var p2 = s.getCenter()
                canvas.drawLine(p1.x,p1.y,p2.x,p2.y,paint)
            }
        }
    }

    override fun update(delta: Float) {
        currentTime += delta

        droplets.removeAll { i -> !i.alive() }
        if(!closed && currentTime >= TIME_BETWEEN_DRIPS) {
            currentTime = 0f
            // With SPREAD_X 100, the x part is 50 minus a value from 0 to 100, so it falls between
            // -50 and 50. The y part falls between -37 and 37. Half a tile is added to both.
            var offset = V2(SPREAD_X/2 - (0..SPREAD_X).random(), SPREAD_Y/2 - (0..SPREAD_Y).random()) + V2(TILESIZE/2, TILESIZE/2)
            droplets.add(Water(x,y,DROPLET_WIDTH,DROPLET_WIDTH,DROPLET_DAMAGE, lifetime, droplet_bitmap, destination, offset))
        }

        for (d in droplets) d.update(delta)
    }
}
