/*
 * Decodes a watermark GIF from assets, crops a fixed band from frames sampled every 50 ms, strips
 * near-transparent and green-screen pixels, and keeps the results in memory. init does this work
 * on the IO dispatcher and swaps the finished list into frames under a lock. getFrameAtTime reads
 * that list under the same lock and returns null until init has stored frames.
 */
package com.lannovex.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public object WatermarkFrameCache {
    private val frames: MutableList<Bitmap> = ArrayList()

    private var isInitialized: Boolean = false

    public suspend fun init(context: Context) {
        withContext(Dispatchers.IO) {
            // Skips decoding only when an earlier call stored frames; a null decode or an
            // exception leaves the flag unset, so the next call tries again.
            if (isInitialized && frames.isNotEmpty()) {
                return@withContext
            }
            try {
                val stream = context.assets.open("watermark.gif")
                val movie = Movie.decodeStream(stream)
                stream.close()
                if (movie != null) {
                    val duration = movie.duration().takeIf { it > 0 } ?: 2500
                    val width = movie.width().takeIf { it > 0 } ?: 1080
                    val height = movie.height().takeIf { it > 0 } ?: 1350
                    val staticBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val sharedSurface = Canvas(staticBmp)
                    // Region of the GIF frame that holds the watermark
                    val cropRect = Rect(175, 585, 920, 750)
                    // The destination matches the crop's own size, 745 by 165 (920-175 and
                    // 750-585), so the band is copied without scaling.
                    val frameRect = Rect(0, 0, 745, 165)
                    val pix = IntArray(745 * 165)
                    val tempFrames = ArrayList<Bitmap>()
                    val frameDurationMs = 50
                    var i = 0
                    // The bound is inclusive: a 2500 ms GIF is sampled at 0, 50, and so on up to
                    // 2500, giving 51 frames.
                    while (i <= duration) {
                        movie.setTime(i)
                        sharedSurface.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        movie.draw(sharedSurface, 0.0f, 0.0f)
                        val cleanFrame = Bitmap.createBitmap(745, 165, Bitmap.Config.ARGB_8888)
                        val cleanCanvas = Canvas(cleanFrame)

                        cleanCanvas.drawBitmap(
                            staticBmp,
                            cropRect,
                            frameRect,
                            null
                        )

                        cleanFrame.getPixels(pix, 0, 745, 0, 0, 745, 165)
                        // Clear nearly transparent pixels and green-dominant (chroma key) pixels
                        var j = 0
                        while (j < pix.size) {
                            val color = pix[j]
                            val alpha = color ushr 24 and 255
                            if (alpha > 20) {
                                val r = color ushr 16 and 255
                                val g = color ushr 8 and 255
                                val b = color and 255
                                // Example: r=100, g=200, b=90 passes every test (200>130, 200>115,
                                // 200>103.5) and is cleared; r=180, g=200 fails because 200 is not
                                // above 207.
                                if (g > 130 && g.toFloat() > r * 1.15f && g.toFloat() > b * 1.15f) {
                                    pix[j] = 0
                                }
                            } else {
                                pix[j] = 0
                            }
                            j++
                        }

                        cleanFrame.setPixels(pix, 0, 745, 0, 0, 745, 165)
                        tempFrames.add(cleanFrame)
                        i += frameDurationMs
                    }

                    staticBmp.recycle()

                    // tempFrames is built outside the lock, so readers see either the old list or
                    // the complete new one.
                    synchronized(frames) {
                        frames.clear()
                        frames.addAll(tempFrames)
                        isInitialized = true
                    }
                }
            } catch (e: Exception) {
                Log.e("WatermarkCache", "Failed to cache watermark frames", e)
            }
        }
    }

    public fun getFrameAtTime(timeMs: Long): Bitmap? {
        synchronized(frames) {
            if (frames.isNotEmpty()) {
                // The index is timeMs/50 clamped to the cached range: 1234 ms gives frame 24,
                // negative times give frame 0, and later times hold the last frame.
                return frames.get((timeMs / 50).toInt().coerceIn(0, frames.lastIndex))
            }
        }
        return null
    }
}
