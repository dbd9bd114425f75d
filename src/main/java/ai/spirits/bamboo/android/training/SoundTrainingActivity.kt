/*
 * Plays one audio track for a training item handed over in the intent, and shows that item's
 * image, description and title. onCreate reads the item, and each onResume calls initView, which
 * binds the views and calls initPlayer. initPlayer builds a MediaPlayer that prepares the item's
 * url in the background. The play button stays disabled until preparation finishes, then switches
 * between pausing and restarting, changing its background each time. onPause stops and releases
 * the player and clears the field, so each resume starts with a new player.
 */
package ai.spirits.bamboo.android.training

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.R

import android.media.MediaPlayer
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SoundTrainingActivity : BambooActivity() {
    /**
     * Null after onPause until initPlayer's coroutine assigns a new instance; the play listener,
     * initPlayer and onPause all share it.
     */
    private var player:MediaPlayer? = null
    /**
     * Used as it is when the intent has no "TrainingType" extra, so the screen then binds the
     * empty bean's fields.
     */
    private var training:TrainingTypeBean = TrainingTypeBean()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sond_training)
        // Keeps the display on while a session plays, for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        findViewById<ImageView>(R.id.ivGoBackAST).setOnClickListener{
            finish()
        }
        if(intent.hasExtra("TrainingType")){
            // The cast assumes the sender put a TrainingTypeBean under this key, as TrainAdapter
            // does.
            training = intent.getSerializableExtra("TrainingType") as TrainingTypeBean
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not once in onCreate: onPause releases the player, so a new one
        // is built and prepared here.
        initView()
    }

    fun initView(){
        val iPlayDrawale = ContextCompat.getDrawable(context,R.drawable.yinpinbofangbtn)
        Glide.with(this).load(training.imgUrl).into(findViewById(R.id.ivBG))
        findViewById<TextView>(R.id.tvDescribe).text = training.content
        initPlayer()
        // Only these two codes set the title views; any other code leaves the text from the
        // layout.
        when(training.code){
            "G01"->{
                findViewById<TextView>(R.id.tvTitle).text = "腹式呼吸训练"
                findViewById<TextView>(R.id.tvLittleTitle).text = "腹式呼吸训练"

            }
            "G02"->{
                findViewById<TextView>(R.id.tvTitle).text = "冥想训练"
                findViewById<TextView>(R.id.tvLittleTitle).text = "冥想训练"
            }
        }
        findViewById<Button>(R.id.btnPlay).setOnClickListener{
            // Pause keeps the position, but the other branch seeks to 0 first, so pressing again
            // always restarts. For example, pausing at 30 s and pressing again plays from 0 s.
            if(player!!.isPlaying){
                player?.pause()
                findViewById<Button>(R.id.btnPlay).background = ContextCompat.getDrawable(context,R.drawable.yinpinbofangbtn)
            }else{
                player?.seekTo(0)
                player?.start()
                findViewById<Button>(R.id.btnPlay).background = ContextCompat.getDrawable(context,R.drawable.yinpintingzhibtn)
            }
        }
    }
    fun initPlayer(){
        // Disabled until the prepared callback runs, so the button can't reach the player before
        // preparation is done.
        findViewById<Button>(R.id.btnPlay).isEnabled = false
        findViewById<Button>(R.id.btnPlay).background = ContextCompat.getDrawable(context,R.drawable.yinpinbofangbtn)
        // Queued on the main thread, so the player is built after initPlayer has returned.
        GlobalScope.launch(Dispatchers.Main){
            player = MediaPlayer()
            player!!.setDataSource(training.url)
            player!!.prepareAsync()
            // Preparation was started in the same main-thread block, so this listener is in place
            // before the prepared callback can be handled.
            player!!.setOnPreparedListener{
                findViewById<Button>(R.id.btnPlay).isEnabled = true
            }
            // When playback reaches the end, the button returns to the play image so the next
            // press restarts.
            player!!.setOnCompletionListener{
                findViewById<Button>(R.id.btnPlay).background = ContextCompat.getDrawable(context,R.drawable.yinpinbofangbtn)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stop, then release, then null, so a later press or resume never uses a released
        // instance.
        player?.stop()
        player?.release()
        player = null
    }
}
