/*
 * Stand-in for the device's media decoding: tells Robolectric's MediaPlayer the length of each raw
 * sound, read from its WAV header, as a device learns it when it opens the media.
 */
package com.peldezo.flicker.stubs

import android.content.Context
import com.peldezo.flicker.R
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object MediaDevice {
    fun install(context: Context) {
        for (field in R.raw::class.java.fields) {
            val id = field.getInt(null)
            val header = context.resources.openRawResource(id).use { it.readNBytes(44) }
            val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val millis = wav.getInt(40).toLong() * 1000 / wav.getInt(28)
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://${context.packageName}/$id"),
                ShadowMediaPlayer.MediaInfo(millis.toInt(), 0))
        }
    }
}
