/*
 * A tile-sized entity that carries the name in to.
 */
package com.peldezo.flicker

class Goal(x: Float, y: Float, val to: String) : Entity(x, y, TILESIZE)
