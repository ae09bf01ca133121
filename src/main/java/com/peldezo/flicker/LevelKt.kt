package com.peldezo.flicker

/**
 * This is an Int, so halving truncates. 150 halves exactly to 75.
 */
const val TILE_WIDTH = 150
