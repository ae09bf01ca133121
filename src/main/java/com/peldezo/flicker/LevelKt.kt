package com.peldezo.flicker

/**
 * The side of a tile in world units. 150 halves exactly to 75.
 */
const val TILESIZE = 150f
