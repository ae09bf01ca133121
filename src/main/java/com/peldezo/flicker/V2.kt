/*
 * A mutable 2D float vector whose arithmetic operators each return a new V2, while rootX, rootY
 * and root2 change the vector in place. The companion holds unit direction constants, with UP at
 * negative y, and rectangle tests where a rectangle is a top-left corner plus a size. All
 * rectangle and point tests use strict inequalities, so shapes that only touch a border do not
 * count.
 */
package com.peldezo.flicker

open class V2(open var x: Float, open var y: Float) {
    companion object {
        val UP: V2 = V2(0, -1)
        val DOWN: V2 = V2(0, 1)
        val LEFT: V2 = V2(-1, 0)
        val RIGHT: V2 = V2(1, 0)

        /**
         * Rectangles that merely share an edge, e.g. pos1.x + size1.x == pos2.x, do not intersect.
         */
        fun intersectRectRect(pos1: V2, size1: V2, pos2: V2, size2: V2): Boolean {
            return (pos1.x < pos2.x + size2.x
                    && pos1.x + size1.x > pos2.x
                    && pos1.y < pos2.y + size2.y
                    && pos1.y + size1.y > pos2.y)
        }

        /**
         * The border is excluded on all four sides, so a point exactly at pos2 returns false.
         */
        fun intersectPointRect(pos1: V2, pos2: V2, size2: V2): Boolean {
            return (pos1.x < pos2.x + size2.x
                    && pos1.x > pos2.x
                    && pos1.y < pos2.y + size2.y
                    && pos1.y > pos2.y)
        }
    }

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    fun ix(): Int {
        return x.toInt()
    }

    fun iy(): Int {
        return y.toInt()
    }

    /**
     * Manhattan length, not Euclidean: (3, -4) gives 7.
     */
    fun abs(): Float {
        return (Math.abs(x) + Math.abs(y))
    }

    /**
     * Keeps the sign of x and takes the root of its magnitude: -9 becomes -3, and 0 stays 0
     * because signum(0) is 0.
     */
    fun rootX() {
        x = Math.sqrt(Math.abs(x).toDouble()).toFloat() * Math.signum(x)
    }

    fun rootY() {
        y = Math.sqrt(Math.abs(y).toDouble()).toFloat() * Math.signum(y)
    }

    fun root2() {
        rootX()
        rootY()
    }

    /**
     * Same strict test as intersectPointRect, applied to this vector.
     */
    fun within(rectangleTL: V2, rectangleSize: V2): Boolean {
        return x < rectangleSize.x + rectangleTL.x
                && y < rectangleSize.y + rectangleTL.y
                && y > rectangleTL.y
                && x > rectangleTL.x
    }

    /**
     * Scales so that |x| + |y| is 1: (3, -4) becomes about (0.43, -0.57). A zero vector divides by
     * zero and gives NaN components.
     */
    fun normal(): V2 {
        val total: Float = abs()
        return V2(x / total, y / total)
    }

    operator fun plus(o: Float): V2 {
        return V2(x + o, y + o)
    }

    operator fun plus(o: V2): V2 {
        return V2(x + o.x, y + o.y)
    }

    operator fun minus(o: Float): V2 {
        return V2(x - o, y - o)
    }

    operator fun minus(o: V2): V2 {
        return V2(x - o.x, y - o.y)
    }

    operator fun unaryMinus(): V2 {
        return V2(-x, -y)
    }

    operator fun times(o: Float): V2 {
        return V2(x * o, y * o)
    }

    operator fun times(o: V2): V2 {
        return V2(x * o.x, y * o.y)
    }

    operator fun div(o: Float): V2 {
        return V2(x / o, y / o)
    }

    operator fun div(o: V2): V2 {
        return V2(x / o.x, y / o.y)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is V2) (x == other.x && y == other.y) else false
    }

    override fun toString(): String {
        return "V2 ( " + x + ", " + y + " )"
    }

}
