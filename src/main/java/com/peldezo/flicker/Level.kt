/*
 * Builds one playable level from a JSON game description and keeps its entities in typed lists for
 * per-frame update and draw. Construction decodes the bitmaps, then loadFromJSON fills the lists
 * from the level whose identifier matches levelName. Unless loadLevels is false, a background
 * coroutine then builds extra Level instances into levels and sets levelsLoaded when it is done.
 * Each update runs entity updates in parallel coroutines and blocks until they finish. Each draw
 * fades entities by distance from the player, scaled by health, and records the loudest still and
 * moving water volumes seen that frame.
 */
package com.peldezo.flicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The side of a tile in world units. 150 halves exactly to 75.
 */
const val TILESIZE = 150f

/**
 * The preloaded copies are built with loadLevels = false; without it, each copy would launch its
 * own preloading and create new Level objects without end.
 */
class Level(val context: Context, val levelName: String, val gameData: JSONObject, loadLevels: Boolean = true) {
    /**
     * Set only when the Entities layer holds a "Player" entity; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playerPos: V2
    /**
     * Written from a background coroutine and read elsewhere, so it is volatile to make the write
     * visible across threads.
     */
    @Volatile var levelsLoaded = false
    /**
     * Both volumes are reset to 0 at the start of draw and only ever rise to a per-frame maximum
     * in the range 0 to 1.
     */
    var stillWaterVolume = 0f
    var movingWaterVolume = 0f

    /**
     * Decoded for every Level instance, so each preloaded copy holds its own copies of these
     * bitmaps.
     */
    private val ROCK_TILESET_BITMAP = BitmapFactory.decodeResource(context.resources, R.drawable.rock_tileset)
    private val WATER_TILESET_BITMAP = BitmapFactory.decodeResource(context.resources, R.drawable.water_tileset)

    /**
     * The tile loaders index tiles by source column and then row, as tiles[srcX][srcY].
     */
    private val ROCK_TILESET = Tileset(ROCK_TILESET_BITMAP, 900, 600, 150)
    private val WATER_TILESET = Tileset(WATER_TILESET_BITMAP, 600, 600, 150)

    /**
     * Scaled to 150 so entity sprites match TILESIZE. The droplet is 50, and the refresher strip
     * is 480 by 120, the same sizes later passed to Animation.
     */
    private val BUTTON_UP = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.button_up), 150, 150, true)
    private val BUTTON_DOWN = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.button_down), 150, 150, true)
    private val GATE_OPEN = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.gate_open), 150, 150, true)
    private val GATE_CLOSE = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.gate_closed), 150, 150, true)
    private val GOAL_BITMAP = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.firepit), 150, 150, true)
    private val DRIPPER = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.dripper), 150, 150, true)
    private val DROPLET = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.droplet), 50, 50, true)
    private val REFRESHER_BITMAP = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.refresher), 480, 120, true)

    var state = PlayState.NEW
    /**
     * Lists typed MutableList<in Base> give back elements as Any?, so every read casts them to
     * Base, Entity, Water, Dripper or Gate. An element of the wrong class fails only at that cast.
     */
    var decorativeTiles : MutableList<in Base> = mutableListOf()
    var collision : MutableList<in Base>  = mutableListOf()
    var water : MutableList<in Base>  = mutableListOf()
    var text : MutableList<in Base>  = mutableListOf()
    var goals : MutableList<in Base>  = mutableListOf()
    var gates : MutableList<in Base>  = mutableListOf()
    var animations : MutableList<in Base>  = mutableListOf()
    var drippers : MutableList<in Base> = mutableListOf()
    val refreshers : MutableList<in Base> = mutableListOf()
    val sliders: MutableList<in Base> = mutableListOf()
    val switches: MutableList<in Base> = mutableListOf()

    /**
     * Tileset source cells, as column and row, that are drawn without joining collision or water.
     * The check uses V2 equality through contains.
     */
    private val nonCollisionBitmaps = listOf(V2(1f, 1f), V2(4f, 2f), V2(4f, 3f), V2(5f, 2f), V2(5f, 3f))

    /**
     * Filled by the coroutine in loadLevels: first a fresh copy of this level, then one level per
     * goal, in goal order. It is complete only once levelsLoaded is true.
     */
    var levels: MutableList<Level> = mutableListOf()

    var nextLevel: String = ""

    /**
     * Counts entity updates launched by asyncUpdate that have not finished yet. update waits for
     * it to reach zero.
     */
    private var asyncProcesses = AtomicInteger(0)

    /**
     * loadFromJSON must run first because the coroutine in loadLevels iterates goals, which only
     * loadFromJSON fills.
     */
    init{
        loadFromJSON()
        if (loadLevels) {
            loadLevels()
        }
    }

    /**
     * Launches one coroutine per entity, with no order among them. The counter is raised before
     * launch, so the wait loop in update cannot see zero before a just-launched update starts.
     */
    private fun asyncUpdate(delta: Float, entities: MutableList<in Base>){
        for (entity in entities){
            asyncProcesses.incrementAndGet()
            GlobalScope.launch {
                (entity as Base).update(delta)
                asyncProcesses.decrementAndGet()
            }
        }
    }

    /**
     * Keeps alpha values inside 0..255. For example, clamp(0, -40, 255) gives 0 and clamp(0, 300,
     * 255) gives 255.
     */
    private fun clamp(lower: Int, value: Int, upper: Int): Int {
        return when{
            value < lower -> lower
            value > upper -> upper
            else -> value
        }
    }

    /**
     * Skips entities whose rectangle does not intersect the player's, with both using the same
     * size. Opacity falls off linearly with distance divided by screen size times modifier. If the
     * distance abs is half the screen abs and modifier is 1, alpha is 255 * 0.5 = 127.5, which
     * truncates to 127. With modifier 0.5 the same distance gives alpha 0.
     */
    private fun drawEntity(entities: MutableList<in Base>, playerPos: V2, screenDimension: V2, canvas: Canvas, paint: Paint, modifier: Float): Unit {
        for (element in entities) {
            val entity = element as Entity
            val entityPos = entity.worldPosition
            if (V2.intersectRectRect(entityPos, screenDimension, playerPos, screenDimension)) {
                val distFromPlayer = playerPos - entityPos
                val alphaPercent = (distFromPlayer.abs()) / (screenDimension.abs() * modifier)
                // At zero health the modifier is 0, so the division gives Infinity or NaN. Both
                // convert to an alpha of 0 after toInt and clamp.
                paint.alpha = clamp(0, (255 * (1f - alphaPercent)).toInt(), 255)
                entity.draw(canvas, paint)
                // The closest visible water tile sets the still or moving water volume
                if (element is Water) {
                    // Capped at 1, so volume stays in 0..1. For example, volumePercent 0.3 gives a
                    // volume of 0.7.
                    val volumePercent = distFromPlayer.abs() / screenDimension.abs()
                    val volume = 1f - (if (volumePercent > 1f) 1f else volumePercent)
                    println(volume)
                    // A lifetime of -1 marks the static tiles created from the Tileset_Water
                    // layer; any other lifetime counts as moving water.
                    if (element.lifetime == -1f && volume > stillWaterVolume) {
                        stillWaterVolume = volume
                    } else if (element.lifetime != -1f && volume > movingWaterVolume) {
                        movingWaterVolume = volume
                    }
                }
            }
        }
    }

    /**
     * Volumes are zeroed first so they reflect only this frame. The screen size is grown by one
     * tile so tiles partly on screen still pass the intersection test. Later lists paint over
     * earlier ones, so the call order sets the layering.
     */
    fun draw(player: Player, screenDimension: V2, canvas: Canvas, paint: Paint): Unit {
        stillWaterVolume = 0f
        movingWaterVolume = 0f
        // player.health is divided by HEALTH, so lower health shrinks the fade distance and the
        // world darkens closer to the player.
        val healthModifier: Float = player.health.toFloat() / HEALTH
        val biggerScreenDim = screenDimension + V2(TILESIZE, TILESIZE)

        drawEntity(decorativeTiles, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(collision, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(water, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(text, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(sliders, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(gates, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(drippers, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)
        drawEntity(switches, player.worldPosition, biggerScreenDim, canvas, paint, healthModifier)

        // Droplets are drawn without the intersection test. Their volume is the clamped alpha
        // divided by 255, so they share one maximum with moving water tiles.
        for (element in drippers) {
            val dripper = element as Dripper
            for (droplet in dripper.droplets) {
                val distFromPlayer = player.worldPosition - droplet.worldPosition
                val alphaPercent = (distFromPlayer.abs()) / (biggerScreenDim.abs() * healthModifier)
                paint.alpha = clamp(0, (255 * (1f - alphaPercent)).toInt(), 255)
                droplet.draw(canvas, paint)
                val volume = paint.alpha / 255f
                if (movingWaterVolume < volume) {
                    movingWaterVolume = volume
                }
            }
        }

        for (element in gates) {
            val gate = element as Gate
            for (droplet in gate.droplets) {
                val distFromPlayer = player.worldPosition - droplet.worldPosition
                val alphaPercent = (distFromPlayer.abs()) / (biggerScreenDim.abs() * healthModifier)
                paint.alpha = clamp(0, (255 * (1f - alphaPercent)).toInt(), 255)
                droplet.draw(canvas, paint)
                val volume = paint.alpha / 255f
                if (movingWaterVolume < volume) {
                    movingWaterVolume = volume
                }
            }
        }

        // Goals and refreshers are drawn last, at full opacity and without culling, so they stay
        // visible regardless of distance or health.
        paint.alpha = 255
        for(goal in goals){
            (goal as Entity).draw(canvas, paint)
        }

        for(refresher in refreshers){
            (refresher as Entity).draw(canvas, paint)
        }
    }

    /**
     * Blocks the calling thread, polling every 2 ms until every launched update has finished.
     * Entities in animations and refreshers are updated as separate objects, so a refresher and
     * the Animation wrapping it each get an update call.
     */
    fun update(delta: Float): Unit {
        asyncUpdate(delta, animations)
        asyncUpdate(delta, drippers)
        asyncUpdate(delta, gates)
        asyncUpdate(delta, sliders)
        asyncUpdate(delta, refreshers)

        while (asyncProcesses.get() > 0){
            Thread.sleep(2)
        }

        // Water is pruned on the calling thread only after all updates are done. Entities in water
        // are not updated here; removal depends only on alive().
        water.removeAll{!(it as Water).alive()}
    }

    /**
     * Divides "px" and "src" by 10 to get cell indices. For example, px [30, 50] becomes 3, 5 and
     * later world position 450, 750, and src [40, 20] becomes column 4, row 2, a decorative cell.
     * A value that is not an Int throws ClassCastException.
     */
    private fun getTileData(tile: JSONObject): Array<Float>{
        val worldPos = tile.getJSONArray("px")
        val x = worldPos[0] as Int/10f
        val y = worldPos[1] as Int/10f

        val tileSrc = tile.getJSONArray("src")
        val srcX = tileSrc[0] as Int / 10f
        val srcY = tileSrc[1] as Int / 10f

        return arrayOf(x, y, srcX, srcY)
    }

    /**
     * Converts the "__grid" cell into world units. For example, [2, 3] becomes (300, 450).
     */
    private fun getEntityPosition(entity: JSONObject): V2{
        val pos = entity.getJSONArray("__grid")
        val x = pos.get(0) as Int
        val y = pos.get(1) as Int
        return V2(x * TILESIZE, y * TILESIZE)
    }

    private inline fun <reified T> intoList(entity: JSONObject, arrayName: String): List<T> {
        val list: MutableList<T> = mutableListOf()
        val jsonArray: JSONArray = entity.getJSONArray(arrayName)
        for (i in 0 until jsonArray.length()) {
            list.add(jsonArray[i] as T)
        }
        return list
    }

    /**
     * Runs in GlobalScope, so this returns at once. Goals pointing to the same target produce
     * duplicate levels. A "to" that matches no identifier yields a level with empty lists and an
     * unset playerPos.
     */
    fun loadLevels(): Unit {
        GlobalScope.launch { levels.add(Level(context, levelName, gameData, false))
            for (goal in goals){
                levels.add(Level(context, (goal as Goal).to, gameData, false))
            }
            // Set only after every add, so a reader that sees true sees the full list.
            levelsLoaded = true

        }
    }

    /**
     * Scans every level and loads each one whose identifier equals levelName. No match leaves all
     * lists empty, and two matches would append both. Layers and entities with unrecognised
     * identifiers are ignored.
     */
    private fun loadFromJSON(): Unit{

        val levelArray = gameData.getJSONArray("levels")
        val levelList = mutableListOf<JSONObject>()
        for (i in 0 until levelArray.length()) {
            levelList.add(levelArray[i] as JSONObject)
        }
        for (level in levelList) {
            if (levelName == level.getString("identifier")) {
                val layerArray = level.getJSONArray("layerInstances")
                val layerList = mutableListOf<JSONObject>()
                for (i in 0 until layerArray.length()) {
                    layerList.add(layerArray[i] as JSONObject)
                }
                for (layer in layerList) {
                    when (layer.getString("__identifier")) {
                        "Tileset_Rock" -> {
                            val tilesArray = layer.getJSONArray("autoLayerTiles")
                            val tileJSONList = mutableListOf<JSONObject>()
                            for (i in 0 until tilesArray.length()) {
                                tileJSONList.add(tilesArray[i] as JSONObject)
                            }
                            for (tile in tileJSONList) {
                                val tileData = getTileData(tile)
                                // Position and source come from getTileData. Cells listed in
                                // nonCollisionBitmaps become decorative; every other rock cell
                                // becomes collision.
                                val collisionTile = Entity(tileData[0] * TILESIZE, tileData[1] * TILESIZE, TILESIZE, collisionTags = mutableListOf(L_COLLISION), bitmap = ROCK_TILESET.tiles[tileData[2].toInt()][tileData[3].toInt()])
                                val bitmapPos = V2(tileData[2], tileData[3])
                                if(bitmapPos in nonCollisionBitmaps){
                                    this.decorativeTiles.add(collisionTile)
                                }else{
                                    this.collision.add(collisionTile)
                                }
                            }
                        }
                        "Tileset_Water" -> {
                            val tilesArray = layer.getJSONArray("autoLayerTiles")
                            val tileJSONList = mutableListOf<JSONObject>()
                            for (i in 0 until tilesArray.length()) {
                                tileJSONList.add(tilesArray[i] as JSONObject)
                            }
                            for (tile in tileJSONList) {
                                val tileData = getTileData(tile)
                                // Static water uses lifetime -1, which drawEntity relies on to
                                // tell still water from moving water. The same nonCollisionBitmaps
                                // list, built for rock cells, also routes water cells to
                                // decorativeTiles.
                                val waterTile = Water(tileData[0] * TILESIZE, tileData[1] * TILESIZE, TILESIZE, damage = 5, lifetime = -1f, bitmap = WATER_TILESET.tiles[tileData[2].toInt()][tileData[3].toInt()], destination = V2(0f,0f))
                                val bitmapPos = V2(tileData[2], tileData[3])
                                if(bitmapPos in nonCollisionBitmaps){
                                    this.decorativeTiles.add(waterTile)
                                }else{
                                    this.water.add(waterTile)
                                }
                            }
                        }
                        "Entities" -> {
                            val entityArray = layer.getJSONArray("entityInstances")
                            val entityList = mutableListOf<JSONObject>()
                            for (i in 0 until entityArray.length()) {
                                entityList.add(entityArray[i] as JSONObject)
                            }
                            for (entity in entityList) {
                                // Entity positions snap to whole grid cells, while Destination and
                                // Target fields keep fractional cells through getDouble.
                                val pos = getEntityPosition(entity)
                                when (entity.getString("__identifier")) {
                                    "Player" -> this.playerPos = pos
                                    "Text" -> {
                                        // Stays empty if no "Text" field exists. If several exist,
                                        // the last one wins.
                                        var text = ""

                                        val fieldArray = entity.getJSONArray("fieldInstances")
                                        val fieldList = mutableListOf<JSONObject>()
                                        for (i in 0 until fieldArray.length()) {
                                            fieldList.add(fieldArray[i] as JSONObject)
                                        }
                                        for (field in fieldList) {
                                            if ("Text" == field.getString("__identifier")) {
                                                text = field.getString("__value")
                                            }
                                        }
                                        this.text.add(Text(pos.x, pos.y, text))
                                    }
                                    "Goal" -> {
                                        // An absent "To" field leaves this empty. loadLevels then
                                        // builds a Level for that empty name.
                                        var to = ""

                                        val fieldArray = entity.getJSONArray("fieldInstances")
                                        val fieldList = mutableListOf<JSONObject>()
                                        for (i in 0 until fieldArray.length()) {
                                            fieldList.add(fieldArray[i] as JSONObject)
                                        }
                                        for (field in fieldList) {
                                            if (field.getString("__identifier") == "To") {
                                                to = field.getString("__value")
                                            }
                                        }
                                        val goal = Goal(pos.x, pos.y, to)
                                        goal.bitmap = GOAL_BITMAP
                                        goals.add(goal)
                                    }
                                    "Gate" -> {
                                        // The defaults of 0 lifetime and an origin target apply
                                        // when the fields are missing.
                                        var lifetime = 0f
                                        val target = V2(0f, 0f)
                                        val switches = mutableListOf<V2>()

                                        val fieldArray = entity.getJSONArray("fieldInstances")
                                        val fieldList = mutableListOf<JSONObject>()
                                        for (i in 0 until fieldArray.length()) {
                                            fieldList.add(fieldArray[i] as JSONObject)
                                        }
                                        for (field in fieldList) {
                                            when (field.getString("__identifier")) {
                                                "Buttons" -> {
                                                    val buttonArray = field.getJSONArray("__value")
                                                    val buttonList = mutableListOf<JSONObject>()
                                                    for (i in 0 until buttonArray.length()) {
                                                        buttonList.add(buttonArray[i] as JSONObject)
                                                    }
                                                    for (button in buttonList) {
                                                        // Button cells become world positions. For example,
                                                        // cx 4 and cy 1 become (600, 150).
                                                        val x = button.getInt("cx") * TILESIZE
                                                        val y = button.getInt("cy") * TILESIZE
                                                        switches.add(V2(x, y))
                                                    }
                                                }
                                                "Destination" -> {
                                                    val dest = field.getJSONObject("__value")
                                                    target.x = dest.getDouble("cx").toFloat() * TILESIZE
                                                    target.y = dest.getDouble("cy").toFloat() * TILESIZE
                                                }
                                                "Lifetime" -> lifetime = field.getDouble("__value").toFloat()
                                            }
                                        }
                                        val gate = Gate(pos.x, pos.y, lifetime, target, GATE_OPEN, GATE_CLOSE, DROPLET)
                                        this.gates.add(gate)
                                        // The local switches list shadows the property, so
                                        // this.switches is needed to reach the class list. Each
                                        // button becomes a Switch bound to this gate.
                                        for(sw in switches){
                                            this.switches.add(Switch(sw.x, sw.y, gate, BUTTON_UP, BUTTON_DOWN))
                                        }
                                    }
                                    "Dripper" -> {
                                        // These defaults apply when a field is missing. The
                                        // "Damage" field is stored as amount.
                                        val drip = V2(0f, 0f)
                                        var amount = 1
                                        var cooldown = 1f
                                        var delay = 0f
                                        var lifetime = 2f
                                        val fieldArray = entity.getJSONArray("fieldInstances")
                                        val fieldList = mutableListOf<JSONObject>()
                                        for (i in 0 until fieldArray.length()) {
                                            fieldList.add(fieldArray[i] as JSONObject)
                                        }
                                        for (field in fieldList) {
                                            when (field.getString("__identifier")) {
                                                "Destination" -> {
                                                    val dest = field.getJSONObject("__value")
                                                    drip.x = dest.getDouble("cx").toFloat() * TILESIZE
                                                    drip.y = dest.getDouble("cy").toFloat() * TILESIZE
                                                }
                                                "Cooldown" -> cooldown = field.getDouble("__value").toFloat()
                                                "Damage" -> amount = field.getInt("__value")
                                                "Lifetime" -> lifetime = field.getDouble("__value").toFloat()
                                                "OffsetTime" -> delay = field.getDouble("__value").toFloat()
                                            }
                                        }
                                        val dripper = Dripper(pos.x, pos.y, delay, cooldown, 50f, lifetime, amount, drip, DROPLET)
                                        dripper.bitmap = DRIPPER
                                        this.drippers.add(dripper)
                                    }
                                    "Refresh" -> {
                                        // The Refresher goes into refreshers for drawing and
                                        // updating. The Animation wrapping it goes into animations
                                        // so update advances its frames.
                                        val refresh = Refresher(pos.x, pos.y)
                                        val animation = Animation(refresh, 4f, 0, REFRESHER_BITMAP, 480, 120, 120)
                                        this.refreshers.add(refresh)
                                        this.animations.add(animation)
                                    }
                                    "Slider" -> {
                                        // Missing fields leave a trip time of 0 and a target at
                                        // the origin.
                                        var time = 0f
                                        val target = V2(0f, 0f)

                                        val fieldArray = entity.getJSONArray("fieldInstances")
                                        val fieldList = mutableListOf<JSONObject>()
                                        for (i in 0 until fieldArray.length()) {
                                            fieldList.add(fieldArray[i] as JSONObject)
                                        }
                                        for (field in fieldList) {
                                            when (field.getString("__identifier")) {
                                                "Target" -> {
                                                    val dest = field.getJSONObject("__value")
                                                    target.x = dest.getDouble("cx").toFloat() * TILESIZE
                                                    target.y = dest.getDouble("cy").toFloat() * TILESIZE
                                                }
                                                "TripTime" -> time = field.getDouble("__value").toFloat()
                                            }
                                        }
                                        val slider = Slider(pos.x, pos.y, time, target)
                                        // Every slider uses the same fixed rock tile, at column 3
                                        // and row 3.
                                        slider.bitmap = ROCK_TILESET.tiles[3][3]
                                        sliders.add(slider)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
