package com.peldezo.flicker

const val HEALTH = 5
const val WIDTH = 120f
const val GRAVITY = 4000f
const val MAX_VELOCITY_X = 1750f
const val MAX_VELOCITY_Y = 1500f
const val MAX_JUMPS = 2

const val WALL_FRICTION = 0.75f
const val WALL_SPEED_REDUCTION = 0.7f
const val SLIDE_GROUND_FRICTION = .9f
const val HIT_GROUND_FRICTION = 0.25f
const val MINIMUM_SWIPE = 0f
const val EXTRA_GRAVITY = 4000F

const val INVINCIBILITY_TIME = 0.5f

/**
 * Used by Spark. Lifetime is in seconds. Spreads and meander are offsets around the player's
 * centre.
 */
const val SPARK_MEANDER = 5
const val SPARK_SIZE = 25
const val SPARK_SPEED = 300f
const val SPARK_SPREAD_X = 50
const val SPARK_SPREAD_Y = 50
const val SPARK_LIFETIME = 0.08f
