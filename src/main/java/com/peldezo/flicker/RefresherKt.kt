package com.peldezo.flicker

/**
 * Seconds a Refresher stays hidden after setCooldown.
 */
const val REFRESHER_COOLDOWN = 3f
