/*
 * Drives a chat screen with one device, named by the DeviceId extra. Text, photo and recording
 * commands pass through request() and doInBackground to BambooAction, and onSuccess adds each
 * accepted command to the shared ChatMsgAdapter. Device and server events arrive in onLampMessage:
 * C1003 downloads and decodes a photo, C1004 marks messages as reached and shows playback hints,
 * and C1007 updates bIsOnline. bIsOnline gates every send; while it is false, refreshOnlineState
 * locks the input and asks again. The chosen speaker prefix is stored under "NameHead" and put in
 * front of each sent text.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.ChatMsgAdapter
import ai.spirits.bamboo.android.bean.BambooMsgBean
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChatMsgBean
import ai.spirits.bamboo.android.bean.DeviceInFamilyBean
import ai.spirits.bamboo.android.mqtt.MqttManager
import ai.spirits.bamboo.android.vm.VMDevice

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils

import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Class-level state below is shared between the click listeners, doInBackground, onSuccess and the
 * EventBus handler, so the order in which they run matters.
 */
class TalkingActivity : BambooActivity() {
    /**
     * Request codes passed to request(); doInBackground and onSuccess branch on the same three
     * values, so a new code needs a branch in both.
     */
    val SENDMSG = 1000;
    private val TAKE_PHOTO = 1001;
    private val GIVEASOUND = 1002;
    /**
     * The same player is handed to the adapter in initView, so stopping it in onPause also
     * silences playback started from the list.
     */
    var mediaPlayer = MediaPlayer();
    /**
     * lastMsgId is set in doInBackground and read again in onSuccess and the mute dialog.
     * lastMsgTxt is captured before the input is cleared, because the box is empty by the time the
     * send runs.
     */
    var lastMsgId = ""; var lastMsgTxt = "";
    /**
     * Stays empty when no DeviceId extra is given; it is also used to build the "ai-device-" topic
     * and the title.
     */
    var strDevNo = "";

    /**
     * Created on first access, which happens in initView when it is attached to the list.
     */
    internal val mChatMsgAdapter: ChatMsgAdapter by lazy { ChatMsgAdapter() }

    /**
     * Assumed online until a C1007 event says otherwise.
     */
    var bIsOnline = true;

    /**
     * Must be one of the three literals matched by the when blocks in initView, or no icon is set.
     */
    var strNameHead = "家长说";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talking)
        if (intent.hasExtra("DeviceId"))
            strDevNo = intent.getStringExtra("DeviceId").toString();
        // An empty stored value falls back to the default head, so a first run shows the parent
        // prefix.
        strNameHead = if(LocalStoreUtils.getInstance(context).getString("NameHead") == "")  "家长说" else LocalStoreUtils.getInstance(context).getString("NameHead")
        // Must run after strDevNo and strNameHead are set, since initView reads both for the title
        // and icon.
        initView();
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer.stop();
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.stop();
        mediaPlayer.release();
    }

    /**
     * Returns null when the application holds no device view model under strDevNo; the send button
     * then does nothing.
     */
    fun getCurrectDevice():DeviceInFamilyBean?{
        return (BambooApplication.mAllDataWithDevice.deviceVMs
            .get(strDevNo))?._deviceInFamilyBean;
    }

    fun initView()
    {
        findViewById<ImageView>(R.id.ivGoBackAT).setOnClickListener {
            finish();
        }
        findViewById<ImageView>(R.id.ivSend).setOnClickListener {
            // Taps with an empty input are ignored; the button is hidden in that case anyway by
            // the text watcher.
            if(findViewById<EditText>(R.id.etTextView).text.toString().length > 0)
            {
                if(bIsOnline) {
                    val mDevice = getCurrectDevice();
                    if(mDevice != null) {
                        // A volume of "0" means the text is not sent. The user is asked instead,
                        // and the typed text stays in the box.
                        if (mDevice.iVolume == "0") {
                            BambooApplication.mMessageUtils.showMessageWithCancel(context, "设备静音模式无法播放声音，\n是否开启？", "是", "否", object : Handler() {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg);
                                    // Only a message with what == 1 acts; any other answer leaves
                                    // the device muted and sends nothing.
                                    if (msg.what == 1) {
                                        MqttManager.instance.publish(
                                            "ai-device-" + strDevNo,
                                            2,
                                            "{\"code\": \"C1008\",\"userId\":\"" + LocalStoreUtils.getInstance(context).getUserId() + "\",\"volum\":1}"
                                        );
                                        // The local note reuses whatever lastMsgId the previous
                                        // send left, and is marked reached at once without waiting
                                        // for a C1004.
                                        mChatMsgAdapter.appendData(ChatMsgBean(true, lastMsgId, "#设置音量：减弱#").apply {
                                            isReached = true;
                                        })
                                    }
                                }
                            });
                        } else {
                            // The text is read before the box is cleared, because doInBackground
                            // builds the message from lastMsgTxt and not from the view.
                            lastMsgTxt = findViewById<EditText>(R.id.etTextView).text.toString()
                            findViewById<EditText>(R.id.etTextView).setText("");
                            request(SENDMSG);
                        }
                    }
                }
                else
                    refreshOnlineState();
            }
        }

        findViewById<LinearLayout>(R.id.ll1).setOnClickListener {
            if(bIsOnline)//如果在线
                // Only reached while online; the photo itself arrives later as a C1003 event.
                request(TAKE_PHOTO);
            else
                refreshOnlineState();
        }

        findViewById<LinearLayout>(R.id.ll2).setOnClickListener {
            if(bIsOnline)//如果在线
                request(GIVEASOUND);
            else
                refreshOnlineState();

        }

        findViewById<ImageView>(R.id.ivMoreOperate).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.clMoreOperation).visibility = View.VISIBLE;
        }

        findViewById<ImageView>(R.id.ivCloseHint).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.clHintContainer).visibility = View.GONE;
        }

        findViewById<ImageView>(R.id.ivCloseOfflineHint).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.clOffLine).visibility = View.GONE;
        }

        findViewById<TextView>(R.id.tvTitle).text = "小叶精灵[$strDevNo]";

        val manager = LinearLayoutManager(context);
        manager.orientation = LinearLayoutManager.VERTICAL;
        findViewById<RecyclerView>(R.id.rlvMsgList).layoutManager = manager;
        findViewById<RecyclerView>(R.id.rlvMsgList).adapter = mChatMsgAdapter;
        // The adapter shares the activity's player, so onPause and onDestroy also control playback
        // started from list items.
        mChatMsgAdapter.setMediaPlayer(mediaPlayer);

        // Adds an 8dp gap below each message.
        findViewById<RecyclerView>(R.id.rlvMsgList).addItemDecoration(MyItemDecoration());

        // Caps the input at 20 characters. For example, with 18 characters present and 5 pasted
        // over an empty selection, 18 + 5 - 0 = 23 > 20, so source is cut to 20 - 18 + 0 = 2
        // characters before the charset check.
        findViewById<EditText>(R.id.etTextView).filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            var strDest = source;

            if(findViewById<EditText>(R.id.etTextView).text.toString().length + strDest.toString().length -(dend-dstart) > 20){
                strDest = strDest.subSequence(0, 20 -findViewById<EditText>(R.id.etTextView).text.toString().length + (dend - dstart));
            }

            var str: CharSequence = ""
            // Allowed characters are CJK ideographs in the given range, ASCII letters and digits,
            // space and the listed full-width punctuation. A deletion has an empty source, which
            // fails the "+" and returns "", exactly what a deletion needs.
            val p: Pattern = Pattern.compile("^[\\u4E00-\\u9FA5A-Za-z0-9，。 ？！、]+$");
            val m: Matcher = p.matcher(strDest.toString());
            if (m.matches())
                str = strDest;
            // Returning "" rejects the whole insertion, so one disallowed character blocks the
            // entire paste, not just that character.
            str;
        });

        findViewById<EditText>(R.id.etTextView).addTextChangedListener(object :TextWatcher{
            // Swaps the more-operations button for the send button whenever the box has text, and
            // back when it is empty.
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(p0.length > 0)
                {
                    findViewById<ImageView>(R.id.ivMoreOperate).visibility = View.GONE;
                    findViewById<ImageView>(R.id.ivSend).visibility = View.VISIBLE;
                }
                else
                {
                    findViewById<ImageView>(R.id.ivMoreOperate).visibility = View.VISIBLE;
                    findViewById<ImageView>(R.id.ivSend).visibility = View.GONE;
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
            }

        })

        findViewById<ImageView>(R.id.ivChangeNameHead).setOnClickListener {
            findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.VISIBLE;
            // Highlights the row matching the current head; any other stored value leaves the rows
            // as they are.
            when(strNameHead)
            {
                "家长说" -> changeNameHeadStatus(0)
                "妈妈说" -> changeNameHeadStatus(1)
                "爸爸说" -> changeNameHeadStatus(2)
            }
        }
        findViewById<LinearLayout>(R.id.llParentSaid).setOnClickListener {
            strNameHead = "家长说";
            findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE;
            findViewById<ImageView>(R.id.ivChangeNameHead).background = ContextCompat.getDrawable(context, R.drawable.jiazhangshuotihuanicon);
            // Persisted so the next onCreate restores the same head.
            LocalStoreUtils.getInstance(context).setString("NameHead", strNameHead);
        }
        findViewById<LinearLayout>(R.id.llMomSaid).setOnClickListener {
            strNameHead = "妈妈说";
            findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE;
            findViewById<ImageView>(R.id.ivChangeNameHead).background = ContextCompat.getDrawable(context, R.drawable.mamashuotihuanicon);
            LocalStoreUtils.getInstance(context).setString("NameHead", strNameHead);
        }
        findViewById<LinearLayout>(R.id.llDadSaid).setOnClickListener {
            strNameHead = "爸爸说";
            findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE;
            findViewById<ImageView>(R.id.ivChangeNameHead).background = ContextCompat.getDrawable(context, R.drawable.babashuotihuanicon);
            LocalStoreUtils.getInstance(context).setString("NameHead", strNameHead);
        }

        // Sets the starting icon from the head restored in onCreate.
        when(strNameHead)
        {
            "家长说" -> findViewById<ImageView>(R.id.ivChangeNameHead).background = ContextCompat.getDrawable(context, R.drawable.jiazhangshuotihuanicon);
            "妈妈说" -> findViewById<ImageView>(R.id.ivChangeNameHead).background = ContextCompat.getDrawable(context, R.drawable.mamashuotihuanicon);
            "爸爸说" -> findViewById<ImageView>(R.id.ivChangeNameHead).background = ContextCompat.getDrawable(context, R.drawable.babashuotihuanicon);
        }
    }

    override fun doInBackground(requsetCode: Int): Any? {
        // Hides the hint panel before each command; View.post applies the change on the UI thread,
        // whichever thread this runs on.
        if(findViewById<ConstraintLayout>(R.id.clHintContainer).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.clHintContainer).post {
                run {
                    findViewById<ConstraintLayout>(R.id.clHintContainer).visibility = View.GONE;
                }
            }
        }
        if (requsetCode == GIVEASOUND){//录音
            // The message id is the user id followed by the current milliseconds. onSuccess reuses
            // it to append the entry, and C1004 matches data against ids through setMsgReached.
            lastMsgId = LocalStoreUtils.getInstance(context).getUserId() + System.currentTimeMillis();
            return BambooAction.get(context).SendTxtMsg(strDevNo, "#录音#", lastMsgId)
        }
        else if (requsetCode == TAKE_PHOTO) {//拍照
            return BambooAction.get(context).TakePhoto(strDevNo);
        }
        else if(requsetCode == SENDMSG)
        {
            lastMsgId = LocalStoreUtils.getInstance(context).getUserId() + System.currentTimeMillis();
            // The prefix sent to the device is the chosen head, except that the default head is
            // sent as a different fixed literal; the list shows only lastMsgTxt without any
            // prefix.
            val strRight = if (strNameHead == "家长说") "家涨说" else strNameHead;
            return BambooAction.get(context).SendTxtMsg(strDevNo, strRight + lastMsgTxt, lastMsgId)
        }
        // Codes not handled here go to the base class, and null is returned.
        super.doInBackground(requsetCode)
        return null
    }

    /**
     * result is cast to BaseBean for every handled code; code 0 means success, and otherwise the
     * server msg is shown.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == TAKE_PHOTO){
            val mResult = result as BaseBean;
            if (mResult.code == 0)
                // The photo command entry has an empty id and is marked reached at once, since no
                // C1004 refers to it.
                mChatMsgAdapter.appendData(ChatMsgBean(true, "", "#拍照#").apply {
                    isReached = true;
                });
            else
                Toast.makeText(context, mResult.msg, Toast.LENGTH_SHORT).show();
        }
        else if (requestCode == GIVEASOUND){
            val mResult = result as BaseBean;
            if (mResult.code == 0){
                Toast.makeText(context, mResult.msg, Toast.LENGTH_SHORT)
                    .show();
                mChatMsgAdapter.appendData(ChatMsgBean(true, lastMsgId, "#录音#"));
                // Scrolls to the newly appended last item; getItemCount() - 1 is valid here
                // because an item was just added.
                findViewById<RecyclerView>(R.id.rlvMsgList).smoothScrollToPosition(mChatMsgAdapter.getItemCount() - 1);
                findViewById<EditText>(R.id.etTextView).setText("");
            }
            else
                Toast.makeText(context, mResult.msg, Toast.LENGTH_SHORT)
                    .show();
        }
        else if(requestCode == SENDMSG)
        {
            val mResult = result as BaseBean;
            if (mResult.code == 0){
                Toast.makeText(context, mResult.msg, Toast.LENGTH_SHORT)
                    .show();
                mChatMsgAdapter.appendData(ChatMsgBean(true, lastMsgId, lastMsgTxt));
                findViewById<RecyclerView>(R.id.rlvMsgList).smoothScrollToPosition(mChatMsgAdapter.getItemCount() - 1);
                // Restores the more-operations button, since the input was cleared when the send
                // began.
                findViewById<ImageView>(R.id.ivMoreOperate).visibility = View.VISIBLE;
                findViewById<ImageView>(R.id.ivSend).visibility = View.GONE;
            }
            else
                Toast.makeText(context, mResult.msg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Runs on the main thread through EventBus, so the C1004 and C1007 branches touch views
     * directly; only C1003 moves to a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLampMessage(mBambooMsgBean:BambooMsgBean)
    {
        when(mBambooMsgBean.code)
        {
            "C1003" -> {//设备图片反馈
                // The image fetch is network work, so it runs on Dispatchers.IO, and view updates
                // are posted back.
                GlobalScope.launch(Dispatchers.IO) {
                    // data holds the image URL. The response body is read as UTF-8 text and handed
                    // to decodeImg, not parsed as an image directly.
                    with(URL(mBambooMsgBean.data).openConnection() as HttpURLConnection){
                        connectTimeout = 5000
                        requestMethod = "GET"
                        try
                        {
                            if(responseCode == HttpURLConnection.HTTP_OK) {
                                val strTemp = String(inputStream.use { it.readBytes() }, Charsets.UTF_8);
                                val bitmap = decodeImg(strTemp);
                                val mChatMsg = ChatMsgBean(false).apply {
                                    this.bitmap = bitmap;
                                    strBitmap = mBambooMsgBean.data;
                                }
                                // The adapter change and scroll are posted to the RecyclerView so
                                // they run on the UI thread.
                                findViewById<RecyclerView>(R.id.rlvMsgList).post { run {
                                    mChatMsgAdapter.appendData(mChatMsg);
                                    findViewById<RecyclerView>(R.id.rlvMsgList).smoothScrollToPosition(mChatMsgAdapter.getItemCount() - 1);
                                } }
                            }
                            else
                            {
                                runOnUiThread {
                                    Toast.makeText(context, "未能获取图片", Toast.LENGTH_SHORT)
                                        .show();
                                }
                            }
                        }
                        catch (e:Exception)
                        {
                            e.printStackTrace();
                            runOnUiThread {
                                Toast.makeText(context, "未能获取图片,网络错误", Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }
                        finally
                        {
                            // The connection is closed whether the fetch succeeded, got a non-200
                            // code or threw.
                            disconnect()
                        }
                    }
                }
            }
            "C1004" -> {// 设备播放消息中
                // From the server channel, data is taken as a message id: that message is marked
                // reached and an incoming entry carrying the id is appended.
                if(mBambooMsgBean.channel == "server"){//如果是服务器反馈
                    if (findViewById<ConstraintLayout>(R.id.clHintContainer).visibility == View.VISIBLE)
                        findViewById<ConstraintLayout>(R.id.clHintContainer).visibility = View.GONE;
                    mChatMsgAdapter.setMsgReached(mBambooMsgBean.data);//设置消息达到
                    mChatMsgAdapter.appendData(ChatMsgBean(false, "", "", mBambooMsgBean.data));
                    findViewById<RecyclerView>(R.id.rlvMsgList).smoothScrollToPosition(mChatMsgAdapter.getItemCount() - 1);
                }else {//设备反馈
                    // From the device channel, the hint shows playback for a time based on the
                    // last text, then recording for 10 s, then hides.
                    GlobalScope.launch(Dispatchers.Main) {
                        if (findViewById<ConstraintLayout>(R.id.clHintContainer).visibility != View.VISIBLE)
                            findViewById<ConstraintLayout>(R.id.clHintContainer).visibility = View.VISIBLE;

                        findViewById<TextView>(R.id.tvHint).text = "设备正在播放声音";
                        // About one second per 4 characters, rounded up, plus 2 s: for 10
                        // characters, (10 + 3) / 4 = 3, and 3 + 2 = 5 s.
                        val time = ((lastMsgTxt.length + 3) / 4).toLong() + 2;
                        delay(time * 1000);

                        findViewById<TextView>(R.id.tvHint).text = "设备正在录制声音";
                        delay(10000);
                        findViewById<ConstraintLayout>(R.id.clHintContainer).visibility = View.GONE;
                    }
                    // Runs at once, before the coroutine's delays, so the message is marked
                    // reached while the hint is still showing.
                    mChatMsgAdapter.setMsgReached(mBambooMsgBean.data);//设置消息达到
                }
            }
            "C1007" -> {
                val mResult = mBambooMsgBean.data
                val mResultMessage = mBambooMsgBean.message
                // Any value other than "offline" counts as online.
                bIsOnline = (mResult != "offline");
                refreshOnlineState();
            }
        }
    }

    /**
     * Shows or hides the offline banner and locks the input to match bIsOnline; the send, photo
     * and record listeners call it when offline.
     */
    fun refreshOnlineState()
    {
        if(bIsOnline){
            findViewById<ConstraintLayout>(R.id.clOffLine).visibility = View.GONE;
            findViewById<EditText>(R.id.etTextView).isEnabled = true;
        }
        else{
            findViewById<ConstraintLayout>(R.id.clOffLine).visibility = View.VISIBLE;
            findViewById<EditText>(R.id.etTextView).isEnabled = false;
            // Each offline refresh sends a new check; its answer returns as a C1007 event and
            // calls this method again.
            checkDevOnline() //重新检查设备是否在线
        }
    }

    fun checkDevOnline()
    {
        // Uses the same per-device topic as the volume command in initView.
        BambooApplication.sendC1007("ai-device-$strDevNo");
    }

    /**
     * Removes one byte from the text at a position set by its length, Base64-decodes the rest,
     * then decodes the bytes into a bitmap and turns it 90 degrees. An empty string returns null
     * before any array is sized.
     */
    internal fun decodeImg(strRight:String) : Bitmap?
    {
        if (strRight == "")
            return null;
        //按长度算出位置，去掉其中一个字节后再做Base64解码
        val barr = strRight.toByteArray();
        // One byte shorter than the input; the copy loops below fill it while skipping exactly one
        // input byte.
        val barr2 = ByteArray(barr.size - 1);
        // The divisor is chosen by size: 20 from 200000 bytes up, 10 from 100000 up, and 5 below
        // that.
        when {
            barr2.size >= 200000 -> {
                val length = barr2.size % 20;
                //余数为0时只去掉最后一个字节
                val skip = if (length == 0) barr2.size else length - 1
                for (i in 0 until skip)
                    barr2[i] = barr[i]
                for (i in skip until barr2.size)
                    barr2[i] = barr[i + 1];
            }
            barr2.size >= 100000 -> {
                val length1 = barr2.size % 10;
                val skip = if (length1 == 0) barr2.size else length1 - 1
                for (i in 0 until skip)
                    barr2[i] = barr[i]
                for (i in skip until barr2.size)
                    barr2[i] = barr[i + 1];
            }
            else -> {
                val length = barr2.size % 5;
                val skip = if (length == 0) barr2.size else length - 1
                for (i in 0 until skip)
                    barr2[i] = barr[i]
                for (i in skip until barr2.size)
                    barr2[i] = barr[i + 1];
            }
        }
        // Base64.DEFAULT accepts line breaks in the text.
        val barrr3 = Base64.decode(barr2, Base64.DEFAULT);
        val bt = BitmapFactory.decodeByteArray(barrr3, 0, barrr3.size);
        val matrix = Matrix();
        matrix.setRotate(90.0f);
        // Rotates by 90 degrees around the origin; createBitmap moves the result back into a
        // positive frame, so width and height swap.
        var bRight = Bitmap.createBitmap(bt, 0, 0, bt.width, bt.height, matrix, true);
        val drawable = BitmapDrawable(bRight);
        return drawable.bitmap;
    }

    /**
     * Adds an 8dp bottom offset to every item, giving even spacing between messages.
     */
    class MyItemDecoration : RecyclerView.ItemDecoration()
    {
        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            outRect.set(0, 0, 0, UIUtils.dp2px(8f).toInt())
        }
    }

    /**
     * On each touch-down, closes the more-operations panel and the name-head picker when the touch
     * lands outside them. super is always called afterwards, so the touch still reaches the views
     * below.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev!!.action == MotionEvent.ACTION_DOWN)
        {
            val location = intArrayOf(0, 0)
            findViewById<ConstraintLayout>(R.id.clMoreOperation).getLocationInWindow(location)
            //强制隐藏
            if(findViewById<ConstraintLayout>(R.id.clMoreOperation).visibility == View.VISIBLE)
            {
                // Only the vertical range is tested here, so a touch beside the panel at the same
                // height keeps it open.
                if ((location[1] .. location[1] + findViewById<ConstraintLayout>(R.id.clMoreOperation).measuredHeight).contains(ev.y.toInt()) ){//在范围内
                }else{//不在范围内
                    findViewById<ConstraintLayout>(R.id.clMoreOperation).visibility = View.GONE;
                }
            }

            if(findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility == View.VISIBLE)
            {
                val location = intArrayOf(0, 0)
                findViewById<LinearLayout>(R.id.llNameHeadContainer).getLocationInWindow(location)
                // The picker is tested on both axes, and a touch outside either range closes it.
                if ((location[0]..location[0] + findViewById<LinearLayout>(R.id.llNameHeadContainer).measuredWidth).contains(ev.x.toInt()) ){//在X轴范围内
                    if ((location[1]..location[1] + findViewById<LinearLayout>(R.id.llNameHeadContainer).measuredHeight).contains(ev.y.toInt()) )
                    {
                    }
                    else
                        findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE;
                }else{//在X轴范围外
                    findViewById<LinearLayout>(R.id.llNameHeadContainer).visibility = View.GONE;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Highlights the selected speaker row with its alternate icon and colour c41197F, and resets
     * the other two to their plain icons and c1E2843.
     */
    private fun changeNameHeadStatus(iIndex:Int) //0="parent" 1="mom" 2="dad"
    {
        when(iIndex)
        {
            0 -> {
                findViewById<ImageView>(R.id.ivParentSaid).background = ContextCompat.getDrawable(context, R.drawable.jiazhangshuotihuanicon);
                findViewById<TextView>(R.id.tvParentSaid).setTextColor(ContextCompat.getColor(context, R.color.c41197F));
                findViewById<ImageView>(R.id.ivMomSaid).background = ContextCompat.getDrawable(context, R.drawable.mamashuoicon);
                findViewById<TextView>(R.id.tvMomSaid).setTextColor(ContextCompat.getColor(context, R.color.c1E2843));
                findViewById<ImageView>(R.id.ivDadSaid).background = ContextCompat.getDrawable(context, R.drawable.babashuoicon);
                findViewById<TextView>(R.id.tvDadSaid).setTextColor(ContextCompat.getColor(context, R.color.c1E2843));
            }
            1 -> {
                findViewById<ImageView>(R.id.ivParentSaid).background = ContextCompat.getDrawable(context, R.drawable.jiazhangshuoicon);
                findViewById<TextView>(R.id.tvParentSaid).setTextColor(ContextCompat.getColor(context, R.color.c1E2843));
                findViewById<ImageView>(R.id.ivMomSaid).background = ContextCompat.getDrawable(context, R.drawable.mamashuotihuanicon);
                findViewById<TextView>(R.id.tvMomSaid).setTextColor(ContextCompat.getColor(context, R.color.c41197F));
                findViewById<ImageView>(R.id.ivDadSaid).background = ContextCompat.getDrawable(context, R.drawable.babashuoicon);
                findViewById<TextView>(R.id.tvDadSaid).setTextColor(ContextCompat.getColor(context, R.color.c1E2843));
            }
            2 -> {
                findViewById<ImageView>(R.id.ivParentSaid).background = ContextCompat.getDrawable(context, R.drawable.jiazhangshuoicon);
                findViewById<TextView>(R.id.tvParentSaid).setTextColor(ContextCompat.getColor(context, R.color.c1E2843));
                findViewById<ImageView>(R.id.ivMomSaid).background = ContextCompat.getDrawable(context, R.drawable.mamashuoicon);
                findViewById<TextView>(R.id.tvMomSaid).setTextColor(ContextCompat.getColor(context, R.color.c1E2843));
                findViewById<ImageView>(R.id.ivDadSaid).background = ContextCompat.getDrawable(context, R.drawable.babashuotihuanicon);
                findViewById<TextView>(R.id.tvDadSaid).setTextColor(ContextCompat.getColor(context, R.color.c41197F));
            }
        }
    }

}
