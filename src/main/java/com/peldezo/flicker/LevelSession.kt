/*
 * A SurfaceView that runs the game loop in a coroutine and acts on the level's PlayState each
 * pass. NEW places the player, PLAYING updates and draws, DEAD restarts from the first level, and
 * COMPLETE saves progress and moves on to the next level. The looping water sounds start muted,
 * and draw sets their volumes from the level every frame. onPause stops the loop before the sounds
 * pause, and onDestroy pauses before it releases the players.
 */
package com.peldezo.flicker

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.DisplayMetrics
import android.view.SurfaceView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class LevelSession(context: Context?, flickDetector: FlickDetector, initialLevel: String) :
    SurfaceView(context), Runnable {

    /**
     * The loop coroutine reads this while onPause and onResume write it, so writes must be visible
     * across threads.
     */
    @Volatile private var running: Boolean = true
    private var loop: Job? = null
    private var paint: Paint = Paint()
    private var canvas: Canvas? = Canvas()

    /**
     * Half the screen size, used in draw to put the player at the centre of the view.
     */
    private val screenDim = getAdjustedScreenDimensions()
    private var player: Player
    private val gameData: JSONObject
    private var level: Level

    val jumpSound = MediaPlayer.create(context, R.raw.jump_sound)
    val stillWaterSound = MediaPlayer.create(context, R.raw.standing_water)
    val movingWaterSound = MediaPlayer.create(context, R.raw.moving_water)
    val slidingSound = MediaPlayer.create(context, R.raw.sliding)

    init {
        // The context must be non-null here, and it must be an Activity for getScreenDimensions to
        // work.
        player = Player(context!!, 0f, 0f, getScreenDimensions().normal())
        flickDetector.player = player

        val contents = context.assets.open("Flicker.json").bufferedReader().use { it.readText() }
        gameData = JSONObject(contents)

        level = Level(context, initialLevel, gameData)
        paint.color = Color.WHITE

        // Both water sounds start silent. draw sets their volume from the level on each frame.
        stillWaterSound.setVolume(0f, 0f)
        stillWaterSound.isLooping = true
        stillWaterSound.start()

        movingWaterSound.setVolume(0f, 0f)
        movingWaterSound.isLooping = true
        movingWaterSound.start()

        slidingSound.isLooping = true
        slidingSound.setVolume(0.5f, 0.5f)
        slidingSound.start()
    }

    private fun getScreenDimensions() : V2 {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        return V2(screenWidth.toFloat(), screenHeight.toFloat())
    }

    private fun getAdjustedScreenDimensions() : V2 {
        return getScreenDimensions() / 2f
    }

    override fun run() {
        // oldTime is taken anew on each run() call, so the first delta after a resume does not
        // include the paused time.
        var oldTime = System.currentTimeMillis()
        loop = GlobalScope.launch {
            // onPause clears running and waits for this loop to end its current pass. onResume
            // launches a new one.
            while (running) {
                val newTime = System.currentTimeMillis()
                // Delta is in seconds, so a 16 ms frame gives 0.016.
                val delta = (newTime - oldTime).toFloat() / 1000f
                oldTime = newTime

                when (level.state) {
                    PlayState.NEW -> stateNew()
                    PlayState.DEAD -> stateDead()
                    PlayState.PLAYING -> statePlaying(delta)
                    PlayState.COMPLETE -> stateComplete()
                }
            }
        }
    }

    private fun stateNew() {
        level.state = PlayState.PLAYING
        player.worldPosition = level.playerPos
    }

    private fun stateDead() {
        // Waits in 2 ms steps until the level list is loaded, then goes back to levels[0].
        while (!level.levelsLoaded) Thread.sleep(2)
        level = level.levels[0]
        level.state = PlayState.NEW
        level.loadLevels()
        player.reset()
    }

    private fun statePlaying(delta: Float) {
        update(delta)
        draw()
        if (player.justJumped) {
            // Rewinds a jump sound that is still playing, so each jump replays it from the start.
            if (jumpSound.isPlaying) {
                jumpSound.pause()
                jumpSound.seekTo(0)
            }
            jumpSound.start()
            player.justJumped = false
        }
    }

    private fun stateComplete() {
        // Saves the finished level with the player's health before the level is switched.
        TitleScreen.updateSaveFile(level.levelName,player.health)
        player.reset()
        while (!level.levelsLoaded)
            Thread.sleep(2)
        // Picks the loaded level whose name equals nextLevel. If none matches, level stays the
        // finished one.
        for (l in level.levels) {
            println("Level: ${l.levelName}")
            if(level.nextLevel == l.levelName)
                level = l
        }
        level.loadLevels()
        TitleScreen.updateSaveFile(level.levelName)
    }

    private fun update(delta: Float) {
        level.update(delta)
        // Collision runs before player.update. Slider momentum is already a distance per frame, so
        // it is added without scaling by delta.
        player.collision(level, player.momentum * delta + player.sliderMomentum)
        player.update(delta)

        // Sliding is audible only when the player is against a wall and not on the ground.
        if(player.onLeftWall || player.onRightWall) {
            if(!player.onGround) slidingSound.setVolume(0.5f, 0.5f)
            else slidingSound.setVolume(0f, 0f)
        }
        else slidingSound.setVolume(0f, 0f)
    }

    private fun draw() {

        if (holder.surface.isValid) {
            canvas = holder.lockCanvas()

            canvas?.let {
                it.drawColor(Color.BLACK)
                // Moves the world so the player sits at the screen centre. A 1080×1920 screen
                // gives a screenDim of (540, 960).
                val current = screenDim - player.worldPosition - (player.width/2f)
                it.translate(current.x, current.y)
                level.draw(player, screenDim, it, paint)
                stillWaterSound.setVolume(level.stillWaterVolume, level.stillWaterVolume)
                movingWaterSound.setVolume(level.movingWaterVolume, level.movingWaterVolume)

                player.draw(it, paint)
                holder.unlockCanvasAndPost(it)
            }
        }
    }

    fun onPause() {
        running = false
        // Blocks until the loop's current pass ends, so no frame runs while the sounds pause.
        runBlocking { loop?.join() }
        stillWaterSound.pause()
        movingWaterSound.pause()
        slidingSound.pause()
    }

    fun onResume() {
        running = true
        stillWaterSound.start()
        movingWaterSound.start()
        slidingSound.start()
        run()
    }

    fun onDestroy() {
        // Stops the loop first, so no frame touches a MediaPlayer after it is released.
        onPause()
        jumpSound.release()
        stillWaterSound.release()
        movingWaterSound.release()
        slidingSound.release()
    }
}
