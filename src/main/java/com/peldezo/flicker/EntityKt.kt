@file:JvmName("EntityKt")

package com.peldezo.flicker

/**
 * Values for collisionTags; rayCollidesRect ignores pairs sharing none.
 */
const val L_COLLISION = 0
const val L_DAMAGE = 1
const val L_INTERACT = 2
