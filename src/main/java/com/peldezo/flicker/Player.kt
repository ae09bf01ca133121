/*
 * Drives the player character: it handles flick input, per-frame physics, collision with the
 * level, hazards and pickups, and drawing. addFlick spends a jump to add momentum. update applies
 * gravity and friction, and chooses the friction from the contact flags. collision casts the
 * frame's movement ray against walls and sliders, moves the player and sets those flags again. So
 * each update reads the flags left by the previous collision call. After moving, collision also
 * checks gates, drippers, refreshers, goals and water, and can set level.state. Health sets how
 * many sparks are updated and drawn.
 */
package com.peldezo.flicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sign

/**
 * Starting and reset health. Draw and update loop over sparks 0 until health, and init builds
 * exactly five sparks, so this value has to match that count.
 */
const val HEALTH = 5
/**
 * Used for both width and height, so the player is a square. The wall checkers take their height
 * from it.
 */
const val WIDTH = 120f
/**
 * Added along V2.DOWN scaled by delta each update; with delta 0.016 that is 4000 * 0.016 = 64 per
 * frame.
 */
const val GRAVITY = 4000f
/**
 * The momentum component setters cap each axis at these limits, so an x of -2000 is stored as
 * -1750.
 */
const val MAX_VELOCITY_X = 1750f
const val MAX_VELOCITY_Y = 1500f
/**
 * Each flick uses one jump. Landing on the ground or a wall refills jumps to this value, and a
 * refresher adds one without going above it.
 */
const val MAX_JUMPS = 2

/**
 * Each update multiplies momentum.y by this while the player is on a wall and momentum.y is
 * positive.
 */
const val WALL_FRICTION = 0.75f
const val WALL_SPEED_REDUCTION = 0.7f
/**
 * Landing after more than two airborne updates uses HIT_GROUND_FRICTION; otherwise ground contact
 * uses this milder factor.
 */
const val SLIDE_GROUND_FRICTION = .9f
const val HIT_GROUND_FRICTION = 0.25f
/**
 * addFlick requires m.abs() to be strictly greater than this, so at zero any flick with a nonzero
 * result passes.
 */
const val MINIMUM_SWIPE = 0f
/**
 * Applied on top of GRAVITY, but only while momentum.y is positive.
 */
const val EXTRA_GRAVITY = 4000F

/**
 * Seconds; update counts invincible down by delta.
 */
const val INVINCIBILITY_TIME = 0.5f

const val SPARK_MEANDER = 5
/**
 * Each spark bitmap is scaled to this size on both sides.
 */
const val SPARK_SIZE = 25
const val SPARK_SPEED = 300f
const val SPARK_SPREAD_X = 50
const val SPARK_SPREAD_Y = 50
const val SPARK_LIFETIME = 0.08f

/**
 * SCREEN_NORMAL scales every flick vector before addFlick uses it.
 */
class Player(context: Context, x: Float, y: Float, val SCREEN_NORMAL: V2): Entity(x, y, WIDTH, WIDTH, mutableListOf(L_COLLISION, L_DAMAGE, L_INTERACT)) {
    var delta = 0F

    var jumps = MAX_JUMPS
    var health = HEALTH
    /**
     * Seconds of immunity left; any value above zero counts as invincible.
     */
    var invincible = 0F
    /**
     * Thin probes kept beside the player by onPosUpdate. compareCollisions uses them to tell
     * whether a corner hit touches a wall.
     */
    var rightWallChecker: Entity
    var leftWallChecker: Entity
    private val face: Face
    private val sparks: Array<Spark>
    /**
     * Assignment blends the stored value with the new one: with (0,0) stored, assigning (100,0)
     * stores (50,0).
     */
    var sliderMomentum = V2(0,0)
        set(value) {field = field * .5F + value * .5F}
    // Clamps every component write so momentum never exceeds the speed limits
    var momentum = object : V2(0,0) {
        override var x: Float  = 0F
            set(value) {
                // Values outside the range keep their sign and take the limit: 2000 becomes 1 *
                // 1750.
                field = if (value < -MAX_VELOCITY_X || value > MAX_VELOCITY_X) (sign(value) * MAX_VELOCITY_X) else value
            }
        override var y: Float = 0F
            set(value) {
                field = if (value < -MAX_VELOCITY_Y || value > MAX_VELOCITY_Y) (sign(value) * MAX_VELOCITY_Y) else value
            }
    }
        set(value) {
            field = value
            value.x = if (value.x < -MAX_VELOCITY_X || value.x > MAX_VELOCITY_X) (sign(value.x) * MAX_VELOCITY_X) else value.x
            momentum.y = if (value.y < -MAX_VELOCITY_Y || value.y > MAX_VELOCITY_Y) (sign(value.y) * MAX_VELOCITY_Y) else value.y
        }

    /**
     * Places the right probe at the right edge and the left probe 3 to the left of x, which
     * matches its width of 3. Both start 5 below the top and are height - 10 tall, so they cover
     * the sides without reaching the top or bottom 5.
     */
    override fun onPosUpdate() {
        this.rightWallChecker.x = x + this.width
        this.rightWallChecker.y = y + 5F
        this.leftWallChecker.x = x - 3
        this.leftWallChecker.y = y + 5F
    }

    /**
     * Counts consecutive updates spent off the ground, and goes back to 0 on ground contact.
     */
    var inAir = 0
    /**
     * The contact flags are cleared by resetFlags at the start of collision, set there, and read
     * by the next update.
     */
    var onGround = false
    var onLeftWall = false
    var onRightWall = false
    var touchingYSlider = false
    var onCeiling = false

    init {
        rightWallChecker = Entity(0F, 0F, 3F, this.height - 10F, mutableListOf(L_COLLISION))
        leftWallChecker = Entity(0F, 0F, 3F, this.height - 10F, mutableListOf(L_COLLISION))
        // The body bitmap is scaled to the entity size, 120 by 120.
        this.bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.flicker), width.toInt(), height.toInt(), true)
        val faceBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.flicker_face)
        val faceTileset = Tileset(faceBitmap, 50 * 9, 150, 150)
        face = Face(faceTileset, this)
        // There is one spark per health point, and draw and update index them by health.
        sparks = arrayOf(
            Spark(x, y, this, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.spark), SPARK_SIZE, SPARK_SIZE, true)),
            Spark(x, y, this, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.spark), SPARK_SIZE, SPARK_SIZE, true)),
            Spark(x, y, this, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.spark), SPARK_SIZE, SPARK_SIZE, true)),
            Spark(x, y, this, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.spark), SPARK_SIZE, SPARK_SIZE, true)),
            Spark(x, y, this, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.spark), SPARK_SIZE, SPARK_SIZE, true)))
    }

    /**
     * The flick is scaled by SCREEN_NORMAL and passed through rootX. Its x is then multiplied by
     * 20. Any momentum component pointing the other way is halved before the flick is added. For
     * example, with momentum.x 400 and m.x -30: m.x becomes -600, momentum.x drops to 200, and the
     * sum is -400.
     */
    fun addFlick(flickMomentum: V2) {
        val m = flickMomentum * SCREEN_NORMAL
        m.rootX()

        if (m.abs() > MINIMUM_SWIPE && jumps > 0) {
            justJumped = true
            m.x = m.x * 20
            if (sign(m.x) != sign(momentum.x)) {
                momentum.x /= 2F
            }
            if (sign(m.y) != sign(momentum.y)) {
                momentum.y /= 2F
            }
            jumps--
            momentum += m
        }
    }

    var justJumped = false

    /**
     * Starts invincibility before subtracting health. Returns true once health reaches 0 or below,
     * and callers then set the level to DEAD.
     */
    private fun damage(damage: Int): Boolean {
        this.setInvincible()
        health -= damage

        return health <= 0
    }

    private fun isInvincible(): Boolean { return invincible > 0 }

    private fun setInvincible() { invincible = INVINCIBILITY_TIME }

    /**
     * Restores health, momentum, sliderMomentum, jumps and the contact flags. invincible and inAir
     * keep their values.
     */
    fun reset() {
        resetFlags()

        health = HEALTH
        momentum *= 0F
        // The setter averages, so the components are cleared in place.
        sliderMomentum.x = 0F
        sliderMomentum.y = 0F
        jumps = MAX_JUMPS
    }

    private fun resetFlags() {
        onGround = false
        onLeftWall = false
        onRightWall = false
        onCeiling = false
        touchingYSlider = false
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        super.draw(canvas, paint)

        // Only the first health sparks are drawn, so at zero health none are shown.
        for (i in 0 until health) {
            sparks[i].draw(canvas, paint)
        }

        face.draw(canvas, paint)
    }

    override fun update(delta: Float) {
        this.delta = delta
        momentum += V2.DOWN * GRAVITY * delta

        // Counts down toward zero; it may end slightly negative, which still counts as not
        // invincible.
        if (isInvincible()) {
            invincible -= delta
        }

        for (i in 0 until health) {
            sparks[i].update(delta)
        }

        // sign returns 0 for zero, so a resting player also halves any vertical slider momentum.
        if (sign(sliderMomentum.y) != sign(momentum.y)) {
            sliderMomentum.y *= .5F
        }

        sliderMomentum *= .99F

        // Positive y gets the extra gravity. On a wall, momentum.y is then cut to 75% each update.
        if (momentum.y > 0) {
            momentum += V2.DOWN * EXTRA_GRAVITY * delta
            if (onLeftWall || onRightWall) momentum.y *= WALL_FRICTION
        }

        // Only one contact applies per update, in this order: ceiling first, then ground, then
        // wall.
        if (onCeiling) {
            momentum.y = 0F
            if (sliderMomentum.y < 0) sliderMomentum.y = 0F
        }
        else if (onGround) {
            sliderMomentum.y = 0F
            jumps = MAX_JUMPS
            // Landing after more than two airborne updates cuts momentum.x 1000 to 250. Continued
            // ground contact cuts it to 900 per update.
            if (inAir > 2) momentum.x *= HIT_GROUND_FRICTION
            else momentum.x *= SLIDE_GROUND_FRICTION
        }
        else if (onLeftWall || onRightWall) {
            jumps = MAX_JUMPS
            momentum.x *= WALL_SPEED_REDUCTION
            // After the 0.7 reduction, x is nudged by 0.01: negative on a left wall, positive on a
            // right wall.
            momentum.x += 1F * if (onLeftWall) -.01F else .01F
        }

        inAir = if (!onGround) {
            inAir + 1
        } else 0
    }

    /**
     * When both axes hit, the results are reconciled. Hits at the same y keep only the vertical
     * hit. Hits at the same x become a wall contact if either probe touches the y hit's entity,
     * and the y hit is dropped. wallResult is true only when that entity is a Slider, whose
     * momentum then feeds the blending sliderMomentum setter.
     */
    private fun compareCollisions(_xCol: CollisionData?, _yCol: CollisionData?): CompareResult {
        var xCol = _xCol
        var yCol = _yCol
        var wallResult = false
        if (xCol != null && yCol != null) {
            if (xCol.y == yCol.y) {
                xCol = null
            } else if (xCol.x == yCol.x) {
                when {
                    rightWallChecker.rectCollidesRect(yCol.contactEntity) -> {
                        onRightWall = true
                        if (yCol.contactEntity is Slider) {
                            sliderMomentum = yCol.contactEntity.momentum
                            wallResult = true
                        }
                    }
                    leftWallChecker.rectCollidesRect(yCol.contactEntity) -> {
                        onLeftWall = true
                        if (yCol.contactEntity is Slider) {
                            sliderMomentum = yCol.contactEntity.momentum
                            wallResult = true
                        }
                    }
                }
                yCol = null
            }
        }

        return CompareResult(xCol, yCol, wallResult)
    }

    fun collision(level: Level, rayEnd: V2) {
        // Flags start cleared, so contacts from the previous frame do not carry over.
        resetFlags()

        val xStaticCollisions = mutableListOf<CollisionData>()
        val yStaticCollisions = mutableListOf<CollisionData>()
        val xSliderCollisions = mutableListOf<CollisionData>()
        val ySliderCollisions = mutableListOf<CollisionData>()

        for (cur in level.collision.filterIsInstance<Entity>()) {
            val cD = rayCollidesRect(rayEnd, cur)
            // Only hits within this frame's ray, with t from 0 to 1, count. A hit with a nonzero x
            // normal is filed as horizontal even if y is also nonzero.
            if (cD != null && (cD.t in 0F..1F)) {
                when {
                    cD.normal.x != 0F -> xStaticCollisions.add(cD)
                    cD.normal.y != 0F -> yStaticCollisions.add(cD)
                }
            }
        }


        for (cur in level.sliders.filterIsInstance<Slider>()) {
            val cD = rayCollidesRect(rayEnd, cur) ?: continue
            val moving = (cD.normal.x != 0F) && (cD.contactEntity as Slider).momentum.x != 0F
                    || (cD.normal.y != 0F) && (cD.contactEntity as Slider).momentum.y != 0F
            // A moving slider may already overlap the player, so allow negative hit times
            val minT = if (moving)
                -((cD.contactEntity as Slider).momentum.abs() / 2) else 0F
            if ((cD.t >= minT && cD.t <= 1)) {
                if (cD.normal.x != 0F) xSliderCollisions.add(cD) else ySliderCollisions.add(cD)
            }
        }


        var nextPosition = worldPosition + rayEnd

        when {
            yStaticCollisions.isEmpty() && xStaticCollisions.isEmpty() && ySliderCollisions.isEmpty() && xSliderCollisions.isEmpty() -> {
                // no collisions, just add the ray end to current position
                worldPosition = nextPosition
            }
            else -> {
                // sortedBy is stable, so the final order is by yAxisDiff, and t breaks ties from
                // the first sort.
                val sortedXCollisions = xStaticCollisions.sortedBy { it.t }.sortedBy { yAxisDiff(it.contactEntity) }
                val sortedYCollisions = yStaticCollisions.sortedBy { it.t }.sortedBy { xAxisDiff(it.contactEntity) }

                var xStaticCol = sortedXCollisions.firstOrNull()
                var yStaticCol = sortedYCollisions.firstOrNull()

                val compareResult = compareCollisions(xStaticCol, yStaticCol)
                xStaticCol = compareResult.xCol
                yStaticCol = compareResult.yCol

                val sortedSliderCollisionsX = xSliderCollisions.sortedBy { it.t }.sortedBy { yAxisDiff(it.contactEntity) }
                val sortedSliderCollisionsY = ySliderCollisions.sortedBy { it.t }.sortedBy { xAxisDiff(it.contactEntity) }

                var xSliderCol = sortedSliderCollisionsX.firstOrNull()
                var ySliderCol = sortedSliderCollisionsY.firstOrNull()

                val sliderCompareResult = compareCollisions(xSliderCol, ySliderCol)

                xSliderCol = sliderCompareResult.xCol
                ySliderCol = sliderCompareResult.yCol

                val sliderFoundElsewhere = sliderCompareResult.wallResult


                when {
                    // On each axis, a static hit takes precedence over a slider hit. A LEFT normal
                    // means the surface is on the player's right.
                    xStaticCol != null -> {
                        nextPosition.x = xStaticCol.x
                        if (xStaticCol.normal == V2.LEFT) onRightWall = true else onLeftWall = true
                    }
                    xSliderCol != null -> {
                        // The player is placed 1 off the slider surface, on the side its normal
                        // points to.
                        nextPosition.x = xSliderCol.x + 1 * if (xSliderCol.normal == V2.RIGHT) 1F else -1F
                        sliderMomentum = (xSliderCol.contactEntity as Slider).momentum
                        if (xSliderCol.normal == V2.LEFT) onRightWall = true else onLeftWall = true
                    }
                }

                when {
                    yStaticCol != null -> {
                        nextPosition.y = yStaticCol.y
                        if (yStaticCol.normal == V2.UP) onGround = true else onCeiling = true
                    }
                    ySliderCol != null -> {
                        touchingYSlider = true
                        // The same 1-unit offset applies vertically. A DOWN normal places the
                        // player below the surface.
                        nextPosition.y = ySliderCol.y + 1 * if (ySliderCol.normal == V2.DOWN) 1F else -1F
                        sliderMomentum = (ySliderCol.contactEntity as Slider).momentum
                        if (ySliderCol.normal == V2.UP) onGround = true else onCeiling = true
                    }
                }

                // Slider momentum is dropped only when just static surfaces were hit and no slider
                // was found as a wall in compareCollisions.
                if ((xStaticCol != null || yStaticCol != null) && xSliderCol == null && ySliderCol == null && !sliderFoundElsewhere) {
                    sliderMomentum.x = 0f
                    sliderMomentum.y = 0f
                }


                worldPosition = nextPosition
            }
        }

        var asyncProcesses = AtomicInteger(0)
        // Hazards are skipped entirely while invincible. Because damage sets invincibility, the
        // !isInvincible checks stop later droplets in the same pass from dealing damage.
        if (!isInvincible()) {
            for (gate in level.gates.filterIsInstance<Gate>()) {
                for (s in gate.switches) {
                    if (rectCollidesRect(s)) s.triggered = true
                }
                for (droplet in gate.droplets) {
                    if (rectCollidesRect(droplet) && !isInvincible() && damage(droplet.damage)) {
                        level.state = PlayState.DEAD
                    }
                }
            }

            for (dripper in level.drippers.filterIsInstance<Dripper>()) {
                for (droplet in dripper.droplets) {
                    if (rectCollidesRect(droplet)) {
                        // Every touched dripper droplet gets this lifetime, even when no damage is
                        // dealt.
                        droplet.currentLifetime = 100000F
                        if (!isInvincible() && damage(dripper.damage)) {
                            level.state = PlayState.DEAD
                        }
                    }
                }
            }
        }
        for (refresher in level.refreshers.filterIsInstance<Refresher>()) {
            // Refreshers work during invincibility and add one jump, never above MAX_JUMPS. Each
            // refresher can give a jump again only once its cooldown ends.
            if (rectCollidesRect(refresher) && jumps < MAX_JUMPS && !refresher.onCooldown()) {
                jumps++
                refresher.setCooldown()
            }
        }

        for (goal in level.goals.filterIsInstance<Goal>()) {
            if (rectCollidesRect(goal)) {
                // Water is checked afterwards, so touching water and a goal in the same frame ends
                // in DEAD, with nextLevel still set.
                level.state = PlayState.COMPLETE
                level.nextLevel = goal.to
            }
        }

        for (water in level.water.filterIsInstance<Water>()) {
            if (rectCollidesRect(water)) {
                level.state = PlayState.DEAD
            }
        }

        while (asyncProcesses.get() > 0) {
            Thread.sleep(1)
        }
    }
}
