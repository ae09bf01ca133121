/*
 * Stand-in for the device's display: a Robolectric shadow of SurfaceView whose holder gives a
 * valid Surface and a fresh recording Canvas for each frame, keeps the last frame posted and
 * counts the frames. Like a device's display, it takes a posted frame at its next refresh, 60
 * times a second. Registered for every run in robolectric.properties.
 */
package com.peldezo.flicker.stubs

import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class ShadowDisplaySurface : ShadowSurfaceView() {
    val display = Display()

    @Implementation
    override fun getHolder(): SurfaceHolder = display

    class Display : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        val framesPosted = AtomicInteger(0)
        @Volatile var lastFrame: Canvas? = null

        override fun getSurface(): Surface = surface
        override fun lockCanvas(): Canvas = Canvas()
        override fun unlockCanvasAndPost(canvas: Canvas) {
            val untilRefresh = REFRESH_NANOS - System.nanoTime() % REFRESH_NANOS
            Thread.sleep(untilRefresh / 1_000_000, (untilRefresh % 1_000_000).toInt())
            lastFrame = canvas
            framesPosted.incrementAndGet()
        }
    }

    companion object {
        const val REFRESH_NANOS = 1_000_000_000L / 60
    }
}
