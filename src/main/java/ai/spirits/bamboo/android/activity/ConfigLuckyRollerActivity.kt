/*
 * Lets the user build a list of up to 16 gift names for a lucky roller and keeps that list in
 * local storage. The starting gifts come from the intent and are shown through RollerGiftAdapter
 * in a vertical RecyclerView. An edit panel adds new names. After each add, or each adapter
 * message with what equal to 1, the add button's visibility is rechecked against the cap and the
 * adapter's whole list is saved as JSON under the child id.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.RollerGiftAdapter

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.utils.LocalStoreUtils

class ConfigLuckyRollerActivity : BambooActivity() {

    /**
     * Storage key for the gift list; saveArray writes under it, so it must be set before any save.
     */
    var strBobyId = ""

    private val mRollerGiftAdapter by lazy {
        RollerGiftAdapter()
    }

    var rollerGiftList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_config_luckyroller)

        // Uses BambooApplication.strSelectedChildId when the "BobyId" extra is absent or holds
        // null.
        strBobyId = if (intent.hasExtra("BobyId")) {
            val tmpId = intent.getStringExtra("BobyId") ?: BambooApplication.strSelectedChildId
            tmpId
        } else {
            BambooApplication.strSelectedChildId
        }

        if(intent.hasExtra("GiftArray")) {
            val tmpArray = intent.getStringArrayListExtra("GiftArray") ?: arrayListOf<String>()

            rollerGiftList.addAll(tmpArray)
        }

        findViewById<ImageView>(R.id.ivGoBackACLR)
            .setOnClickListener {
                finish()
            }

        // The adapter is filled from rollerGiftList once here; later changes are read back through
        // allData(), not from rollerGiftList.
        mRollerGiftAdapter.addData(rollerGiftList)

        // At most 16 gifts can be configured
        if (rollerGiftList.size < 16) {
            // For example, 15 gifts shows the add button and 16 hides it; the same cap is checked
            // again in the handler and in the confirm listener, so all three must change together.
            findViewById<AppCompatButton>(R.id.btnAddNewGift).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatButton>(R.id.btnAddNewGift).visibility = View.GONE
        }

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvRollerGiftList)
            .layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rlvRollerGiftList)
            .adapter = mRollerGiftAdapter
        findViewById<RecyclerView>(R.id.rlvRollerGiftList)
            .addItemDecoration(MyItemDecoration())

        val tmpLooper = Looper.getMainLooper()
        // Bound to the main looper, so the visibility change and the save in handleMessage run on
        // the UI thread.
        mRollerGiftAdapter.setHandler(object : Handler(tmpLooper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if(msg.what == 1) {
                    if (mRollerGiftAdapter.allData().size < 16) {
                        findViewById<AppCompatButton>(R.id.btnAddNewGift).visibility = View.VISIBLE
                    } else {
                        findViewById<AppCompatButton>(R.id.btnAddNewGift).visibility = View.GONE
                    }
                    saveArray()
                }
            }
        })

        findViewById<AppCompatButton>(R.id.btnAddNewGift)
            .setOnClickListener {
                findViewById<ConstraintLayout>(R.id.clEditContainer)
                    .visibility = View.VISIBLE
            }

        // Tapping the panel's background hides the panel and discards whatever was typed.
        findViewById<ConstraintLayout>(R.id.clEditContainer)
            .setOnClickListener {
                findViewById<ConstraintLayout>(R.id.clEditContainer)
                    .visibility = View.GONE
                findViewById<EditText>(R.id.etGiftName).setText("")
            }

        findViewById<TextView>(R.id.tv_close)
            .setOnClickListener {
                val tmpGiftName = findViewById<EditText>(R.id.etGiftName)
                    .text.toString()

                // An empty name is ignored and the panel stays open, but the cap check and the
                // save below still run.
                if (tmpGiftName.length > 0) {
                    findViewById<ConstraintLayout>(R.id.clEditContainer)
                        .visibility = View.GONE
                    findViewById<EditText>(R.id.etGiftName).setText("")

                    mRollerGiftAdapter.addNew(tmpGiftName)
                }

                if (mRollerGiftAdapter.allData().size < 16) {
                    findViewById<AppCompatButton>(R.id.btnAddNewGift).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatButton>(R.id.btnAddNewGift).visibility = View.GONE
                }

                saveArray()
            }
    }

    fun saveArray() {
        // Serializes the adapter's current list, not rollerGiftList, so the stored value replaces
        // the previous one under the same key.
        val tmpArray = JSONObject.toJSONString(mRollerGiftAdapter.allData())
        LocalStoreUtils.getInstance(this)
            .setString(strBobyId, tmpArray)
    }

    class MyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            // Adds an 8-pixel gap below every row, with no space on the other sides.
            outRect.set(0, 0, 0, 8)
        }
    }
}
