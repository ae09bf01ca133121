package com.peldezo.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * A class used to animate tilesets (e.g. move through their frames to create
 * the appearance of movement). This class assumes a tilesheet where the
 * animation frames are laid out horizontally from left to right.
 *
 * @param entity The entity using the animation
 * @param fps How many frames to show in a second of animation
 * @param currentFrame The first frame to display
 * @param source (Inherited from Tileset)
 * @param sourceWidth (Inherited from Tileset)
 * @param sourceHeight (Inherited from Tileset)
 * @param tileWidth (Inherited from Tileset)
 * @param tileHeight (Inherited from Tileset)
 */
class Animation(
    private val entity: Entity,
    private var fps : Float,
    private var currentFrame: Int = 0,
    source: Bitmap,
    sourceWidth: Int,      // in pixels
    sourceHeight: Int,     // in pixels
    tileWidth: Int = 150,  // in pixels
    tileHeight: Int = tileWidth
) : Tileset(source, sourceWidth, sourceHeight, tileWidth, tileHeight),
    Base {

    /**
     * Frames are read from tiles[frame][0], so only the first row is used and the frame count is
     * the first dimension's size.
     */
    private var maxFrames : Int = tiles.size
    private var elapsedTimeSinceLastFrame = 0f

    init {
        // The starting frame wraps: currentFrame 7 with 5 frames shows frame 2. Needs at least one
        // frame, or the modulo divides by zero.
        entity.bitmap = tiles[currentFrame % maxFrames][0]
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        return
    }

    override fun update(delta: Float) {
        elapsedTimeSinceLastFrame += delta
        // delta is in seconds, compared to the frame length; fps 10 gives 0.1s per frame. At most
        // one frame advances per update.
        if (elapsedTimeSinceLastFrame >= 1f/fps) {
            // Subtracting keeps the leftover (delta 0.13 leaves 0.03), so the average rate stays
            // at fps.
            elapsedTimeSinceLastFrame -= 1f/fps
            currentFrame = ++currentFrame % maxFrames
        }
        entity.bitmap = tiles[currentFrame % maxFrames][0]
    }
}
