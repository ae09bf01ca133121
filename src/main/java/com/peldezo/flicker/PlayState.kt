/*
 * LevelSession acts on these once per loop pass.
 */
package com.peldezo.flicker

enum class PlayState {
    PLAYING, DEAD, COMPLETE, NEW
}
