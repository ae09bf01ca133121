/*
 * Per-frame hooks: update advances state by elapsed time, draw renders it.
 */
package com.peldezo.flicker

import android.graphics.Canvas
import android.graphics.Paint

interface Base {
    fun draw(canvas: Canvas, paint: Paint)
    fun update(delta: Float)
}
