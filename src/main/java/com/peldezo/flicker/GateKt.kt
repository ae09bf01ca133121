package com.peldezo.flicker

const val DROPLET_DAMAGE = 5
const val DROPLET_WIDTH = 25f
const val SPREAD_X = 100
const val SPREAD_Y = 75
/**
 * In seconds. This gives at most about 20 droplets per second while the gate is open.
 */
const val TIME_BETWEEN_DRIPS = 0.05f
