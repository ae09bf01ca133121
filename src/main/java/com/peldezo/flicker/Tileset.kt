package com.peldezo.flicker

import android.graphics.Bitmap

/**
 * A tileset is a collection of [Bitmap]s that are all contained in one image file. It is used
 * to render the terrain of a level
 * @property tiles a two-dimensional array of bitmaps, where `tiles[x][y]` is the tile at x,y
 * @constructor Creates a tileset from loading the original source file and dividing it up
 * @param source the original resource file containing the actual tileset
 * @param sourceWidth the width to load the tileset with
 * @param sourceHeight the height to load the tileset with
 * @param tileWidth the width of each individual tile (how many tiles the set is split into is the
 * tileset's width divided by this)
 * @param tileHeight the height of each individual tile (how many tiles the set is split into is the
 * tileset's height divided by this). Default width, so square tiles
 */
open class Tileset (source: Bitmap, sourceWidth: Int, sourceHeight: Int, tileWidth: Int = 150, tileHeight: Int = tileWidth) {
    val tiles: Array<Array<Bitmap?>>
    init {
        val bmp = Bitmap.createScaledBitmap(source, sourceWidth, sourceHeight, false)
        // Integer division drops leftover pixels. A 1000-wide source with 150-wide tiles gives 6
        // columns and ignores the last 100 pixels.
        val xTiles = sourceWidth/tileWidth
        val yTiles = sourceHeight/tileHeight
        tiles = Array(xTiles) {arrayOfNulls(yTiles)}
        for (x in 0 until xTiles) {
            for (y in 0 until yTiles) {
                // Each cut is one pixel short in each direction and then scaled back up. A 150
                // tile copies 149×149 source pixels and stretches them to 150×150, dropping each
                // cell's last row and column.
                tiles[x][y] =
                    Bitmap.createScaledBitmap(
                    Bitmap.createBitmap(bmp,x*tileWidth,y*tileHeight,tileWidth-1,tileHeight-1),
                    tileWidth,tileHeight,false
                )
            }
        }
    }
}
