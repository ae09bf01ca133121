package com.peldezo.flicker

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GestureDetectorCompat
import java.io.FileNotFoundException
import org.json.JSONObject

class TitleScreen : Activity(){

    companion object {

        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var companionContext: Context

        /**
         * What is currently saved to disk. A list of key-value pairs, where the key is the
         * name of the level, and the value is the [HP][Player.health] it was completed with.
         * Levels without an entry aren't shown
         */
        var saveData: JSONObject? = null
            //loaded at the end of [onCreate][TitleScreen.onCreate]

        /**
         * Saves to disk the current [saveData], completing the level [levelName] with
         * [remainingHP][Player.health].
         * @param levelName the name of the level to record
         * @param remainingHP how much HP the player had left. 0 means they flickered out;
         * if this value isn't greater than the current one, nothing is saved
         */
        fun updateSaveFile(levelName: String, remainingHP: Int = 0){
            // This throws if called before loadSaveFile has run.
            val data = saveData!!
            // A level with no entry reads as -1, so any first result is stored. An equal or lower
            // HP is never written.
            val old = data.optInt(levelName, -1)
            if (old < remainingHP) {
                data.put(levelName,remainingHP)
                writeSaveData(data)
            }
        }

        /**
         * Loads the save file from disk. If the file doesn't currently exist, it creates it
         * before loading
         */
        fun loadSaveFile(){
            val saveDataString = try {
                companionContext.openFileInput("saveData.json")
                    .bufferedReader().useLines {
                            // Each line is prefixed with a newline, so the text starts with one.
                            // JSON parsing ignores that whitespace.
                            it.fold("") {acc, cur -> "$acc\n$cur" }
                    }
            } catch (e: FileNotFoundException) {
                // The default is written and parsed from the same string, so the file and memory
                // agree on first run.
                writeSaveData(JSONObject(DEFAULT_SAVE))
                DEFAULT_SAVE
            }
            saveData = JSONObject(saveDataString)
        }

        /**
         * Saves the [json] to disk using the `saveData.json` file
         * @param json the json object to write to disk
         */
        private fun writeSaveData(json: JSONObject) {
            companionContext.openFileOutput("saveData.json",
                MODE_PRIVATE).use {
                it.write(json.toString().toByteArray())
                it.close()
            }
        }
    }

    //If the title screen is currently visible
    private var atMenu = false

    private lateinit var flickDetector: FlickDetector

    //the current level being displayed or just played by the user
    //initially null until the user picks a level
    var game: LevelSession? = null

    //the images for the level select buttons, by the HP a level was completed with
    private lateinit var complete100: Drawable
    private lateinit var complete80: Drawable
    private lateinit var complete60: Drawable
    private lateinit var complete40: Drawable
    private lateinit var complete20: Drawable
    private lateinit var complete0: Drawable

    //passes touch events on to the flick detector
    private lateinit var touchDetection: GestureDetectorCompat

    //if the user touches the screen with more than two fingers, return to the level select screen
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // After returning to the menu, the event still reaches the flick detector.
        if (event != null && event.pointerCount > 2) { mainMenu() }
        touchDetection.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * Sets up the game. The current level field is empty at this point, so a new level is loaded once
    A user hits a level button
     * @param savedInstanceState bundle of data passed down from this activity's previous instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before mainMenu, since loadSaveFile and writeSaveData read it.
        companionContext = this
        complete100 =  ResourcesCompat.getDrawable(resources,R.drawable.level_100,null)!!
        complete80 =  ResourcesCompat.getDrawable(resources,R.drawable.level_80,null)!!
        complete60 =  ResourcesCompat.getDrawable(resources,R.drawable.level_60,null)!!
        complete40 =  ResourcesCompat.getDrawable(resources,R.drawable.level_40,null)!!
        complete20 =  ResourcesCompat.getDrawable(resources,R.drawable.level_20,null)!!
        complete0 =  ResourcesCompat.getDrawable(resources,R.drawable.level_0,null)!!
        flickDetector = FlickDetector()
        touchDetection = GestureDetectorCompat(this,flickDetector)
        mainMenu()
    }

    //Builds the title screen and level select screens
    private fun mainMenu(){
        if (atMenu) return
        // The save is reloaded on each visit, so results saved during play show on the buttons.
        loadSaveFile() //loads the most up to date save data
        //pauses the current game
        game?.onPause()
        setContentView(R.layout.activity_main)
        val layout = findViewById<LinearLayout>(R.id.buttonHolder)
        val deleter = findViewById<Button>(R.id.deleter)
        deleter.setOnClickListener {
            // Only the file is reset here. saveData changes when mainMenu loads it again.
            writeSaveData(JSONObject(DEFAULT_SAVE))
            mainMenu()
        }
        var count  = 0
        for (levelName in getLevels()) {
            // Only levels with a save entry get a button, so a level stays hidden until a key for
            // it exists.
            val levelStatus = saveData!!.optInt(levelName, -1)
            if (levelStatus == -1) continue
            val button = Button(this)
            // A name like "Tutorial1" is shown as "Tutorial 1": all its letters, then all its
            // digits.
            button.text = "${levelName.filter {it.isLetter()}} ${levelName.filter {it.isDigit()}}"
            button.id = count++
            button.background = when (levelStatus) {
                0 -> complete0
                1 -> complete20
                2 -> complete40
                3 -> complete60
                4 -> complete80
                else -> complete100
            }
            val params = ViewGroup.MarginLayoutParams(layout.layoutParams)
            params.setMargins(0,0,0,8)
            button.layoutParams = params
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A fresh session is built on every click, replacing and releasing any
                    // earlier game.
                    game?.onDestroy()
                    game = LevelSession(this@TitleScreen, flickDetector, levelName)
                    game?.also {
                        atMenu = false
                        setContentView(it)
                        it.run()
                    }
                }
            })
            layout.addView(button)
        }
    }

    /**
     * Pauses the current level, if there is one
     */
    override fun onPause() {
        super.onPause()
        game?.onPause()
    }

    /**
     * Resumes the current level, if there is one
     */
    override fun onResume() {
        super.onResume()
        game?.onResume()
    }

    /**
     * Releases the current level's sounds, if there is one
     */
    override fun onDestroy() {
        super.onDestroy()
        game?.onDestroy()
    }

    /**
     * Takes a json object and an array name (more specifically, a key
     * in the passed JSON that references a JSON array), and puts all the entries in that
     * array into a list.
     *
     * @param entity the JSON object to retrieve a list from
     * @param arrayName the key in this object that maps to the JSON array
     * @return a list of [T] that contains the entries of the JSON array
     */
    private inline fun <reified T> intoList (entity: JSONObject, arrayName: String): List<T> {
        val list = mutableListOf<T>()
        val jsonArray = entity.getJSONArray(arrayName)
        // Because T is reified, the cast is checked and throws ClassCastException for an element
        // of another type.
        for (i in 0 until jsonArray.length()) list.add(jsonArray.get(i) as T)
        return list
    }

    /**
     * Searches the `Flicker.json` file and reads the names of the [LDtk Level][Level]s
     *
     *@return a list of level names as defined by the `Level` entity instance ldtk identifiers
     */
    private fun getLevels(): List<String> {
        val fileReader = assets.open("Flicker.json")
        val ldtkAsJsonString = fileReader.bufferedReader().use { it.readText() }
        val ldtkAsJsonObject = JSONObject(ldtkAsJsonString)
        return mutableListOf<String>().also { levelNames ->
            for (level in
            intoList<JSONObject>(ldtkAsJsonObject,"levels")) {
                // Button order follows the order of the LDtk levels array.
                levelNames.add(level.getString("identifier"))
            }
        }
    }

}

/**
 * The keys are unquoted, which the org.json parser still accepts. Both levels start unlocked with
 * 0 HP.
 */
private const val DEFAULT_SAVE = "{ Tutorial1: 0, Level1: 0 }"
