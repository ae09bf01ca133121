/*
 * Optional horizontal and vertical collisions, paired with a wall flag.
 */
package com.peldezo.flicker

internal data class CompareResult (
    val xCol: CollisionData?,
    val yCol: CollisionData?,
    val wallResult: Boolean
)
