/*
 * Lets the user add a child to a device or edit or delete an existing child, with a photo, a
 * nickname, a sex and a birthday. onCreate reads the intent extras and sets childInfo, which puts
 * the screen in edit mode when it is non-null and in add mode when it is null. initView then wires
 * the form. The photo path runs from cameraOrPhotoAlbum to an image-picker launcher, then through
 * a UCrop crop, and onActivityResult stores the cropped URI in finalPath. Submitting or deleting
 * calls request with one of the numeric codes, doInBackground turns that code into a server call,
 * and onSuccess reacts to the BaseBean it returns for the same code.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.ChildrenInDevData
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSONObject
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerMode
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.model.Image
import com.hb.dialog.myDialog.ActionSheetDialog
import com.cyralor.core.async.TokenException
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern
import android.app.Activity
import android.os.Handler

class AddChildActivity: BambooActivity() {

    /**
     * Request codes shared by request(), doInBackground and onSuccess to route one round trip, so
     * each value must stay distinct from the others.
     */
    val BINDCHILD                 =  1000   // 绑定孩子接口
    val UPDATEHEAD                =  1001   // 修改头像
    val UPDATECHILDINFO           =  1002   // 修改孩子信息
    val UNBINDCHILD               =  1003   // 解绑孩子信息
    val BABY_INFO                 =  1004
    val GET_DEVICE_LIST           =  1005

    private var cameraSavePath: File?  =  null                 // 拍照照片路径
    /**
     * Stays -1 until a radio button is clicked or setData parses the stored sex, and submitting is
     * refused while it is -1.
     */
    private var iSex                          =  -1         // 孩子性别 1为男 0为女
    /**
     * Holds "yyyy-MM-dd" text from the picker or from childInfo, because dataToStamp1 parses
     * exactly that pattern on submit.
     */
    private var strBirthday                   =  ""         // 孩子生日
    private var iEducation                    =  -1
    /**
     * Stays empty when no "deviceNo" extra is given, and is sent only with BINDCHILD.
     */
    private var strDevNoAddChildActivity      =  ""         // 设备序列号
    /**
     * Non-null means edit mode: it decides whether the delete icon shows, whether submit sends
     * UPDATECHILDINFO or BINDCHILD, and whether a finished crop uploads at once through
     * UPDATEHEAD.
     */
    var childInfo: ChildrenInDevData? = null             // 孩子信息
    /**
     * The cropped photo URI, set only in the crop branch of onActivityResult. BINDCHILD and
     * UPDATEHEAD both read it with !!.
     */
    private var finalPath: Uri? = null                   // 图片路径
    /**
     * Cleared before an unbind and set to the server message after a successful unbind, bind or
     * update, and then shown in the confirmation dialog.
     */
    var strRequestType                        =  ""
    /**
     * Filled from the "childId" extra and used as the key into the application's childrenMap.
     */
    var strChildId                            =  ""

    /**
     * The all{} check runs over a single permission, so this is true only when CAMERA is granted.
     */
    private fun cameraPermissionsGranted(): Boolean {
        return arrayOf(Manifest.permission.CAMERA).all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Gates the album picker. When it is false the user is asked for READ_EXTERNAL_STORAGE
     * instead.
     */
    private fun albumPermissionsGranted(): Boolean {
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE).all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The extras must be read before initView and setData so that childInfo is settled first.
     * Because setData runs after initView, the stored name also passes through the nickname filter
     * when it is written into the field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_child)

        // The "childId" branch below runs later, so it overrides whatever this extra set.
        if (intent.hasExtra("childData")) {
            childInfo = intent.getSerializableExtra("childData") as ChildrenInDevData
        }

        if (intent.hasExtra("deviceNo")) {
            strDevNoAddChildActivity = intent.getStringExtra("deviceNo")!!
        }

        if (intent.hasExtra("childId")) {
            strChildId = intent.getStringExtra("childId") ?: ""
            // When the id is not in the map, childState?. yields null, which replaces any
            // childData read above and leaves the screen in add mode.
            val childState = BambooApplication.mAllDataWithDevice.childrenMap[strChildId]
            childInfo = childState?.childInDevData
        }

        initView()

        // Only edit mode fills the form and offers deletion.
        if (childInfo != null) {
            setData()
            findViewById<ImageView>(R.id.ivDeleteChild).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivDeleteChild).setOnClickListener {

                // The body is HTML text with the child's name inserted between two styled parts.
                // The chosen button arrives as msg.what.
                BambooApplication.mMessageUtils.showMessageWithCancel(context,
                    "<font color=#888888 size=10>删除后，小主人</font><font color=#F65528 size=6>"  +
                            childInfo!!.bobyName +
                            "</font><font color=#888888 size=10>的所有数据将不会被保留</font>",
                    "确定删除", "我再想想", @SuppressLint("HandlerLeak")
                object : Handler() {
                    override fun handleMessage(msg: Message) {
                        when (msg.what) {
                            BambooApplication.SHOW_CANCEL_RIGHT -> { }
                            // The confirm button (1) deletes; cancel (0) and close (-1) do
                            // nothing.
                            BambooApplication.SHOW_CANCEL_LEFT  -> {
                                strRequestType = ""
                                // doInBackground reads childInfo!!.bobyId for this code, and
                                // onSuccess hides the progress bubble shown on the next line.
                                request(UNBINDCHILD)
                                showProgressBubble()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Requires a non-null childInfo. It copies name, birthday, sex and photo into the views, and
     * it shows reUploadImage.
     */
    private fun setData() {
        findViewById<TextView>(R.id.tvTitle).text = "编辑小主人"
        findViewById<EditText>(R.id.etChildName).setText(childInfo!!.bobyName.toString())
        // 性别和出生日期一定存在
        strBirthday = childInfo!!.birthday.toString()
        findViewById<TextView>(R.id.tvChooseBirthday).text = strBirthday
        findViewById<TextView>(R.id.tvChooseBirthday).setTextColor(getColor(R.color.c1E2843))

        // Throws NumberFormatException when the stored sex is not numeric. Any value other than 1
        // checks the girl button: "2", for example, gives iSex 2 with rbGirl checked.
        iSex = Integer.parseInt(childInfo!!.sex)

        if (iSex == 1) {
            findViewById<RadioButton>(R.id.rbBoy).isChecked = true
            findViewById<RadioButton>(R.id.rbGirl).isChecked = false
        } else {
            findViewById<RadioButton>(R.id.rbBoy).isChecked = false
            findViewById<RadioButton>(R.id.rbGirl).isChecked = true
        }
        // Glide fetches the stored image reference. finalPath stays null, so this photo is never
        // uploaded again unless a new crop replaces it.
        Glide.with(this).load(childInfo!!.img).into(findViewById(R.id.ivChildPhoto))
        findViewById<ImageView>(R.id.reUploadImage).visibility = View.VISIBLE

    }

    private fun initView() {

        // destCount is the field's length after the edit, that is the current length minus the
        // replaced range plus the new text. For example, with 8 characters and "abcd" pasted at
        // the cursor, destCount = 8 - 0 + 4 = 12, so the source is cut to 10 - 8 + 0 = 2
        // characters, "ab". The whole source is measured, not just start..end.
        findViewById<EditText>(R.id.etChildName).filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            //修改步骤 4、得到已经添加字符的长度
            val destCount: Int = findViewById<EditText>(R.id.etChildName).text.toString().length - (dend - dstart) + source.toString().length
            var tempSource = source
            if (destCount > 10) {
                //修改步骤 5、已经添加的字符的长度与源字符拼接后 截取字符串
                tempSource = tempSource.subSequence(
                    0,
                    10 - findViewById<EditText>(R.id.etChildName).text.toString().length + (dend - dstart)
                )
            }
            //修改步骤 6、判断源字符是否为中文，字母，或数字--是则返回该字符--否则返回""
            val matches = Pattern.matches("^[\\u4E00-\\u9FA5A-Za-z0-9]+$", tempSource.toString())
            // The pattern accepts only CJK ideographs U+4E00–U+9FA5, ASCII letters and digits, so
            // one other character, such as a space, rejects the whole insertion. A deletion has an
            // empty source, which fails the + and returns "", and that is exactly what a deletion
            // inserts anyway.
            if (!matches) "" else tempSource
        })

        findViewById<ImageView>(R.id.ivGoBackAAC).setOnClickListener {
            this.finish()
        }

        // iSex changes only through these clicks or setData, not through any checked-state
        // listener.
        findViewById<RadioButton>(R.id.rbBoy).setOnClickListener {
            iSex = 1
        }

        findViewById<RadioButton>(R.id.rbGirl).setOnClickListener {
            iSex = 0
        }


        cameraSavePath = File(Environment.getExternalStorageDirectory().path + "/" + System.currentTimeMillis() + ".jpg")

        // 选择日期
        findViewById<TextView>(R.id.tvChooseBirthday).setOnClickListener {
            // The picker callback formats the chosen Date as yyyy-MM-dd and shows it in the same
            // view with the filled-in text colour.
            TimePickerBuilder(this) { date, _ ->
                strBirthday = DateToString(date, "yyyy-MM-dd")
                findViewById<TextView>(R.id.tvChooseBirthday).text = strBirthday
                findViewById<TextView>(R.id.tvChooseBirthday).setTextColor(getColor(R.color.c1E2843))
            }
                .setCancelText("取消")
                .setCancelColor(getColor(R.color.c888888))
                .setTitleText("请选择日期")
                .setTitleColor(getColor(R.color.c1E2843))
                .setSubmitText("完成")
                .setSubmitColor(getColor(R.color.c41197F))
                .setTextColorCenter(getColor(R.color.c41197F))
                .setTextColorOut(getColor(R.color.c888888))
                .setItemVisibleCount(5)
                .isAlphaGradient(true)
                .setLineSpacingMultiplier(3f)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build()
                .show()
        }

        // 点击修改头像
        findViewById<ImageView>(R.id.ivChildPhoto).setOnClickListener {

            // A notice comes first, and only the SHOW_CONFORM reply opens the camera/album
            // chooser.
            BambooApplication.mMessageUtils.showMessage(this.context, "请上传正面、免冠照片", "继续上传", @SuppressLint("HandlerLeak")
            object : Handler() {
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        BambooApplication.SHOW_ALERT -> {
                        }
                        BambooApplication.SHOW_CONFORM -> {
                            cameraOrPhotoAlbum()
                        }
                    }
                }
            })
        }

        // Same notice-then-chooser flow as the photo view, so tapping either view starts the
        // upload.
        findViewById<ImageView>(R.id.image).setOnClickListener {

            BambooApplication.mMessageUtils.showMessage(this.context, "请上传正面、免冠照片", "继续上传", @SuppressLint("HandlerLeak")
            object : Handler() {
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        BambooApplication.SHOW_ALERT -> {
                        }
                        BambooApplication.SHOW_CONFORM -> {
                            cameraOrPhotoAlbum()
                        }
                    }
                }
            })
        }

        // 确认提交
        findViewById<TextView>(R.id.tv_conform).setOnClickListener {
            // 请上传照片
            if (childInfo == null && finalPath == null) {
                // A photo is required only when adding. In edit mode the stored photo stays unless
                // a new crop triggers UPDATEHEAD.
                Toast.makeText(this, "请上传照片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 请输入昵称
            if (findViewById<EditText>(R.id.etChildName).text.isEmpty()) {
                Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 请确认性别
            if (iSex == -1) {
                Toast.makeText(this, "请选择小主人性别", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 请输入用户生日
            if (strBirthday.isEmpty()) {
                Toast.makeText(this, "请选择小主人出生日期", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // dataToStamp1 gives local midnight of the chosen day, so today's date passes (its
            // midnight is before now) and tomorrow's is rejected.
            if (dataToStamp1(strBirthday) > System.currentTimeMillis()) {
                Toast.makeText(this, "小主人出生日期不能晚于当前日期", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 无childInfo则为添加孩子，有childInfo则为修改孩子信息
            if (childInfo != null) {
                request(UPDATECHILDINFO)
            } else {
                request(BINDCHILD)
            }
        }
    }

    // 相机或相册上传图片
    fun cameraOrPhotoAlbum() {
        // Each item checks its permission first. When the permission is missing, the item explains
        // why and requests it, but the requestPermissions callback is empty, so the user has to
        // tap the item again after granting.
        val dialog1 = ActionSheetDialog(this)
            .builder()
            .setTitle(getString(R.string.photo_album_title))
            .addSheetItem(getString(R.string.photo_album), null) {
                if (albumPermissionsGranted()) {
                    // config limits the picker to one image, with folder browsing and a camera
                    // tile.
                    albumLauncher.launch(config)
                } else {
                    BambooApplication.mMessageUtils.showMessage(this.context, "“小叶精灵”想要获取您的存储空间权限", "用于从手机相册中选取小主人头像", "好的", @SuppressLint("HandlerLeak")
                    object : Handler() {
                        override fun handleMessage(msg: Message) {
                            when (msg.what) {
                                BambooApplication.SHOW_ALERT -> {
                                }
                                BambooApplication.SHOW_CONFORM -> {
                                    //检查必要权限，必须业务
                                    requestPermissions.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                                }
                            }
                        }
                    })
                }
            }
            .addSheetItem(getString(R.string.take_photo), null) {
                if (cameraPermissionsGranted()) {
                    // A camera-only capture whose result goes to cameraLauncher below.
                    cameraLauncher.launch(CameraOnlyConfig())
                } else {
                    BambooApplication.mMessageUtils.showMessage(this.context, "“小叶精灵”想要获取您的相机使用权限", "用于拍摄或更换小主人头像", "好的", @SuppressLint("HandlerLeak")
                    object : Handler() {
                        override fun handleMessage(msg: Message) {
                            when (msg.what) {
                                BambooApplication.SHOW_ALERT -> {
                                }
                                BambooApplication.SHOW_CONFORM -> {
                                    //检查必要权限，必须业务
                                    requestPermissions.launch(arrayOf(Manifest.permission.CAMERA))
                                }
                            }
                        }
                    })
                }
            }
        dialog1.show()
    }

    /**
     * Launchers are registered in property initializers so that registration happens while the
     * activity is being constructed, before it starts, as the Activity Result API requires. The
     * grant map is ignored.
     */
    val requestPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * Only the first image is used. The crop writes a new timestamp-named file under DCIM/Camera,
     * and the crop result comes back through onActivityResult.
     */
    val albumLauncher = registerImagePicker { result: List<Image> ->
        when {
            result.isNotEmpty() -> {
                val one = result[0]

                // 对头像进行裁剪
                val pathString = Environment.getExternalStorageDirectory().path + "/DCIM/Camera/" + System.currentTimeMillis() + ".jpg"

                // The 9:12 ratio and 1024×736 cap are shared by every crop on this screen.
                UCrop.of(Uri.fromFile(File(one.path)), Uri.parse(pathString))
                    .withAspectRatio(9F, 12F).withMaxResultSize(1024, 736)
                    .start(this)
            }
            else -> {
                Toast.makeText(this, "无照片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Read only when the album item is tapped, by which time every property has been initialized,
     * even though it is declared after albumLauncher.
     */
    val config = ImagePickerConfig {
        mode = ImagePickerMode.SINGLE
        returnMode = ReturnMode.ALL
        isShowCamera = true
        isFolderMode = true
    }

    /**
     * The capture is cropped onto its own file, because input and output are the same URI. The !!
     * throws when getFilePathFromImage cannot resolve a path.
     */
    val cameraLauncher = registerImagePicker { result: List<Image> ->
        when {
            result.isNotEmpty() -> {
                val one = result[0]
                // 对头像进行裁剪
                UCrop.of(Uri.fromFile(File(getFilePathFromImage(one)!!)), Uri.fromFile(File(getFilePathFromImage(one)!!)))
                    .withAspectRatio(9F, 12F).withMaxResultSize(1024, 736)
                    .start(this)
            }
            else -> {
                Toast.makeText(this, "无照片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results stop here, before any request code is checked, except crop results.
        if (resultCode != Activity.RESULT_OK && requestCode != UCrop.REQUEST_CROP) {
            return
        }

        // The two picker branches repeat the launcher flows for results delivered here, starting
        // one crop for every image returned.
        when (requestCode) {
            // 相册上传
            5555 -> {
                // A null result shows the "无照片" toast instead.
                val images = ImagePicker.getImages(data)
                if (images != null) {
                    Log.i("SUCCESS", "选择了" + images.size + "张图片")
                    for (image in images) {
                        // 对头像进行裁剪
                        val pathString = Environment.getExternalStorageDirectory().path + "/DCIM/Camera/" + System.currentTimeMillis() + ".jpg"

                        UCrop.of(Uri.fromFile(File(image.path)), Uri.parse(pathString))
                            .withAspectRatio(9F, 12F).withMaxResultSize(1024, 736)
                            .start(this)
                    }
                } else {
                    Toast.makeText(this, "无照片", Toast.LENGTH_SHORT).show()
                }
            }

            // 相机上传
            553 -> {
                val images = ImagePicker.getImages(data)
                if (images != null) {
                    Log.i("SUCCESS", "选择了" + images.size + "张图片")
                    for (image in images) {
                        // 对头像进行裁剪
                        UCrop.of(Uri.fromFile(File(getFilePathFromImage(image)!!)), Uri.fromFile(File(getFilePathFromImage(image)!!)))
                            .withAspectRatio(9F, 12F).withMaxResultSize(1024, 736)
                            .start(this)
                    }
                } else {
                    Toast.makeText(this, "无照片", Toast.LENGTH_SHORT).show()
                }
            }

            // 图片裁剪
            69  -> {
                // On success the preview and finalPath are updated. Edit mode uploads immediately,
                // while add mode waits for submit to send BINDCHILD.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val resultUri = UCrop.getOutput(data!!)
                        Glide.with(this).load(resultUri).into(findViewById(R.id.ivChildPhoto))
                        finalPath = resultUri!!

                        if (childInfo != null) {
                            request(UPDATEHEAD)
                        }
                    }

                    // Reachable only when 69 equals UCrop.REQUEST_CROP, because the early return
                    // above drops every other non-OK result.
                    UCrop.RESULT_ERROR -> {
                        Log.e("AddChildActivity", "crop failed", UCrop.getError(data!!))
                        Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Prefers image.path when it names an existing file. Otherwise it reads the MediaStore DATA
     * column through image.uri, and it returns null when neither source gives a path.
     */
    private fun getFilePathFromImage(image: Image?): String? {
        if (image == null) {
            return null
        }
        if (!TextUtils.isEmpty(image.path) && File(image.path).exists()) {
            return image.path
        }
        var path: String? = null
        if (image.uri != null) {
            val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
            // The !! throws if the resolver returns no cursor. The cursor is closed once the
            // column has been read.
            val cursor: Cursor = contentResolver.query(image.uri, projection, null, null, null)!!
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(projection[0])
            if (columnIndex != -1) {
                path = cursor.getString(columnIndex)
            }
            cursor.close()
        }

        return path
    }

    // 将出生日期Date转成字符串
    fun DateToString(source:Date, pattern: String):String{
        // Uses the default locale and time zone, with a new formatter on each call.
        val simpleDateFormat = SimpleDateFormat(pattern)
        return simpleDateFormat.format(source)
    }

    // 格式时间转时间戳
    fun dataToStamp1(strData: String): Long {
        // Parses "yyyy-MM-dd" to local midnight in epoch milliseconds; for example, "2020-01-02"
        // gives 2020-01-02 00:00 local time. Malformed text makes parse throw ParseException.
        @SuppressLint("SimpleDateFormat")
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = simpleDateFormat.parse(strData)
        return date!!.time
    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == BABY_INFO) {
            return BambooAction.get(context).GetBobyInfo(strChildId ?: BambooApplication.strSelectedChildId)
        } else
        // 解绑
        if (requsetCode == UNBINDCHILD) {
            return BambooAction.get(context).UnBindChild(childInfo!!.bobyId)
        } else
        // 绑定孩子
        if (requsetCode == BINDCHILD) {
            // finalPath!! is safe only because submit refuses to send BINDCHILD without a photo.
            // The name is read straight from the field.
            return BambooAction.get(context).BindChild(findViewById<EditText>(R.id.etChildName).text.toString(), iSex, strBirthday, finalPath!!, strDevNoAddChildActivity)
        } else
        // 修改头像
        if (requsetCode == UPDATEHEAD) {
            // Sent only from the crop branch, and only when childInfo exists.
            return BambooAction.get(context).ModifyChildHead(childInfo!!.bobyId.toString(), finalPath!!)
        } else
        // 修改孩子信息
        if (requsetCode == UPDATECHILDINFO) {
            // childInfo is changed in place before the request. The local object holds the edited
            // values only if the server accepts them; otherwise the previous values are put back.
            val oldName = childInfo!!.bobyName
            val oldSex = childInfo!!.sex
            val oldBirthday = childInfo!!.birthday
            childInfo!!.bobyName = findViewById<EditText>(R.id.etChildName).text.toString()
            childInfo!!.sex = iSex.toString()
            childInfo!!.birthday = strBirthday
            var accepted = false
            // An exception from the call also leaves accepted false, so the finally block restores
            // the fields before the exception leaves this method.
            try {
                val updateResult = BambooAction.get(context).UpdateChildInfo(childInfo!!)
                accepted = updateResult?.code == 0
                return updateResult
            } finally {
                if (!accepted) {
                    childInfo!!.bobyName = oldName
                    childInfo!!.sex = oldSex
                    childInfo!!.birthday = oldBirthday
                }
            }
        }
        // Fallthrough for any code not handled above.
        super.doInBackground(requsetCode)
        return null
    }

    /**
     * Hides the progress bubble for every code. A null result stops here with no message, and each
     * branch treats code 0 in the BaseBean as success and shows msg otherwise.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        hideProgressBubble()
        if (result == null) {
            return
        } else if (requestCode == BABY_INFO) {
            val data = result as BaseBean
            if (data.code == 0) {
                // Replaces childInfo with the server copy and then repeats onCreate's edit-mode
                // setup, so the delete dialog here must be kept in step with the one in onCreate.
                childInfo = JSONObject.parseObject(data.data, ChildrenInDevData::class.java)
                setData()

                findViewById<ImageView>(R.id.ivDeleteChild).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivDeleteChild).setOnClickListener {

                    BambooApplication.mMessageUtils.showMessageWithCancel(context,
                        "<font color=#888888 size=10>删除后，小主人</font><font color=#F65528 size=6>" +
                                childInfo!!.bobyName +
                                "</font><font color=#888888 size=10>的所有数据将不会被保留</font>",
                        "确定删除", "我再想想", @SuppressLint("HandlerLeak")
                    object : Handler() {
                        override fun handleMessage(msg: Message) {
                            when (msg.what) {
                                BambooApplication.SHOW_CANCEL_RIGHT -> {
                                }
                                BambooApplication.SHOW_CANCEL_LEFT -> {
                                    strRequestType = ""
                                    request(UNBINDCHILD)
                                    showProgressBubble()
                                }
                            }
                        }
                    })
                }

            } else {
                BambooApplication.mMessageUtils.showMessage(this.context, data.msg)
            }
        } else
        // 解绑
        if (requestCode == UNBINDCHILD) {
            val data = result as BaseBean
            if (data.code == 0) {
                // After a successful unbind, bind or update, the device data is refreshed and the
                // server message is shown with this activity as the dialog's handler.
                refreshDevice()
                strRequestType = data.msg
                BambooApplication.mMessageUtils.showMessage(this.context, strRequestType, "确定", this)
            } else {
                BambooApplication.mMessageUtils.showMessage(this.context, data.msg)
            }
        } else
        // 绑定孩子
        if (requestCode == BINDCHILD) {
            hideProgressBubble()
            val data = result as BaseBean
            if (data.code == 0) {
                refreshDevice()
                strRequestType = data.msg
                BambooApplication.mMessageUtils.showMessage(this.context, strRequestType, "确定", this)

            } else {
                BambooApplication.mMessageUtils.showMessage(this.context, data.msg)
            }
        } else
        // 修改孩子信息
        if (requestCode == UPDATECHILDINFO) {
            val data = result as BaseBean
            if (data.code == 0) {
                refreshDevice()
                strRequestType = data.msg
                BambooApplication.mMessageUtils.showMessage(this.context, strRequestType, "确定", this)
            } else {
                BambooApplication.mMessageUtils.showMessage(this.context, data.msg)
            }
        } else {
            // The base class has already received this result above.
        }
    }
}
