package com.peldezo.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Values for collisionTags; rayCollidesRect ignores pairs sharing none.
 */
const val L_COLLISION = 0
const val L_DAMAGE = 1
const val L_INTERACT = 2

/**
 * The base class for most classes.
 * @param x x position of the top left of the entity
 * @param y y position of the top left of the entity
 * @param bitmap the bitmap drawn at (x,y). If null, a rectangle
 * (or a circle when the entity has no size) is drawn instead.
 * @param width the width of the entity. For more interesting shapes,
 * see child classes.
 * @param height the height of the entity
 */

open class Entity(
    x: Float,
    y: Float,
    var width: Float = 0f,
    var height: Float = width,
    var collisionTags: MutableList<Int> = mutableListOf(),
    var bitmap: Bitmap? = null
    ) : Base {

    /**
     * Snapshot of the constructor position; the x and y setters never change it.
     */
    val initialPosition = V2(x, y)

    var collisiontl = V2(0f,0f)
    var collisionbr = V2(0f,0f)

    /**
     * Every single-axis change calls onPosUpdate, so setting worldPosition calls it twice.
     */
    var x: Float = x
        set(value) {
            field = value
            worldPosition.x = value
            onPosUpdate()
        }

    var y: Float = y
        set(value) {
            field = value
            worldPosition.y = value
            onPosUpdate()
        }

    open fun onPosUpdate() {}

    /**
     * The getter builds a new V2 each time, so mutating the returned vector doesn't move the
     * entity; assign a whole V2 instead.
     */
    var worldPosition : V2 = V2(x, y)
        get() = V2(x, y)
        set(value) {
            field = value
            x = value.x
            y = value.y
        }

    /**
     * Like worldPosition, a fresh vector each read; assign to resize.
     */
    var size : V2 = V2(width, height)
        get() = V2(width, height)
        set(value) {
            field = value
            width = value.x
            height = value.y
        }

    override fun update(delta: Float) {
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        bitmap?.let {
            canvas.drawBitmap(it, x, y, paint)
        } ?: if (width + height == 0f) {

            // The circle is centred on (x,y), not offset like the rectangle.
            canvas.drawCircle(x, y, 10f, paint)
        }
        else {
            canvas.drawRect(x, y, x+width, y+height, paint)
        }
    }

    fun getCenter() : V2 {
        return V2(x + width/2, y + height/2)
    }

    /**
     * Tags present on both entities; an empty result means they never interact.
     */
    private fun matchCollisionLayers(other : Entity) : MutableList<Int> {
        val matchingCollisionLayers : MutableList<Int> = mutableListOf()
        for (collisionLayer in collisionTags) {
            if (other.collisionTags.contains(collisionLayer)) {
                matchingCollisionLayers.add(collisionLayer)
            }
        }
        return matchingCollisionLayers
    }

    fun yAxisDiff(other : Entity) : Float {
        return abs(y - other.y)
    }

    fun xAxisDiff(other : Entity) : Float {
        return abs(x - other.x)
    }

    /**
     * Strict comparisons: rectangles that only share an edge don't overlap.
     */
    fun rectCollidesRect(other : Entity) : Boolean {
        return x < (other.x + other.width) &&
                (x + width) > other.x &&
                y < (other.y + other.height) &&
                (y + height) > other.y
    }

    /**
     * Swept test: this entity's centre moves along _rayDir against other grown by half this
     * entity's size on each side. The copy keeps the caller's vector unchanged.
     */
    fun rayCollidesRect(_rayDir : V2, other : Entity) : CollisionData? {
        val rayDir = V2(_rayDir.x, _rayDir.y)
        if (matchCollisionLayers(other).isEmpty()) {return null}

        // Against a moving Slider the ray is taken relative to its momentum.
        if (other is Slider) {
            rayDir.x -= other.momentum.x
            rayDir.y -= other.momentum.y
        }

        val rayOrigin = getCenter()

        // Avoid dividing by zero below
        if (rayDir.x == 0f) {rayDir.x = 0.0000000001f}
        if (rayDir.y == 0f) {rayDir.y = 0.0000000001f}

        // Example: this 20x20, other at (100,50) sized 40x30 gives corner (90,40) and size
        // (60,50), reaching (150,90).
        val targetTL : V2 =
            V2(other.x - width/2f,other.y - height/2f)

        val targetBR = V2(other.width + width, other.height + height)

        // Side effect: the grown box is stored on other.
        other.collisiontl = targetTL
        other.collisionbr = targetTL.plus(targetBR)

        // Per-axis entry and exit times, as fractions of rayDir.
        val closeColl = (targetTL - rayOrigin) / rayDir

        val farColl =
            ((targetTL + targetBR) - rayOrigin) / rayDir

        // Sort our collisions by
        // which are closer and which are further
        if (closeColl.x > farColl.x) {
            val temp = farColl.x
            farColl.x = closeColl.x
            closeColl.x = temp
        }
        if (closeColl.y > farColl.y) {
            val temp = farColl.y
            farColl.y = closeColl.y
            closeColl.y = temp
        }

        // Do we intersect?
        if (closeColl.x > farColl.y ||
            closeColl.y > farColl.x) {
            return null
        }

        // Inside the box only after entering on both axes and before leaving on either.
        val closeHit = max(closeColl.x, closeColl.y)
        val farHit = min (farColl.x, farColl.y)

        // Is direction backwards compared to velocity?
        if (farHit < 0f) {
            return null
        }

        // Does the movement reach the ray?
        if (closeHit > 1f) {
            return null
        }

        // This should be pointing in the right direction
        val collisionPos = (rayOrigin -
                V2(width/2f, height/2f)) +
                (closeColl * rayDir)

        // Ray must be going into a wall, so we can
        // determine the wall's normal
        val collisionNormal: V2
        // The axis entered last decides the face hit: moving left hits a right face. Equal entry
        // times, a corner, give no hit.
        if (closeColl.x > closeColl.y) {
            collisionNormal =
                if (rayDir.x < 0f) V2.RIGHT else V2.LEFT
        }
        else if (closeColl.x < closeColl.y) {
            collisionNormal =
                if (rayDir.y < 0f) V2.DOWN else V2.UP
        }
        else {
            return null
        }

        return CollisionData(
            closeHit,
            collisionPos.x,
            collisionPos.y,
            collisionNormal,
            other)
    }
}
