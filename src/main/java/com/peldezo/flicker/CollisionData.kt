/*
 * One ray-versus-rectangle hit: entry time, position, surface normal, struck entity.
 */
package com.peldezo.flicker

data class CollisionData(
    val t: Float,
    val x: Float,
    val y: Float,
    val normal: V2,
    val contactEntity: Entity
)
