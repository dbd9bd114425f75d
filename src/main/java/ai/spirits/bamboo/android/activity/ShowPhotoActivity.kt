/*
 * Downloads a photo from the URL in the "photo" extra on a background thread, removes one byte
 * from the response text and decodes the rest as Base64 into a bitmap. The bitmap is rotated a
 * quarter turn, stamped with a logo near its top-left corner, stored in the bitmap field and shown
 * on the UI thread. The save button reads that same field, so it only works once the download has
 * finished. Before saving it asks for storage permissions, then hands the bitmap to a gallery
 * saver chosen by API level.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.utils.ImgUtils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL

class ShowPhotoActivity : BambooActivity() {
    companion object {
        /**
         * Both permissions are checked together by allPermissionsGranted and requested together
         * under REQUEST_CODE_PERMISSIONS.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
        )
    }

    private fun allPermissionsGranted(): Boolean {
        // all returns true only when every listed permission is granted.
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(
                baseContext, it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            allPermissionsGranted()
        }
    }

    private val REQUEST_CODE_PERMISSIONS = 666
    lateinit var oriResultByte: ByteArray
    lateinit var mContxt: Context

    /**
     * Written on the download thread by decodeImg and read by the save click handler on the UI
     * thread; it stays uninitialized if the download or decoding fails.
     */
    private lateinit var bitmap: Bitmap
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_photo)
        mContxt = this
        if (intent.hasExtra("photo")) {
            try {
                val photoUrl = intent.getStringExtra("photo")
                // Network I/O runs off the main thread, so the outer try only catches errors
                // raised while creating or starting the thread, not those inside it.
                Thread {
                    val uri = URL(photoUrl)
                    val urlConnection = uri.openConnection()
                    val connection = urlConnection as HttpURLConnection
                    // A connect timeout after 5000 ms ends in the catch below, which shows a toast
                    // and closes the screen.
                    connection.connectTimeout = 5000
                    connection.requestMethod = "GET"
                    try {
                        if (connection.responseCode == 200) {
                            // The whole body is read into memory as UTF-8 text before decoding.
                            // Any status other than 200 shows a failure message instead.
                            decodeImg(
                                String(
                                    connection.inputStream.use { it.readBytes() },
                                    Charsets.UTF_8
                                )
                            )
                        } else {
                            BambooApplication.mMessageUtils.showMessage(mContxt, "未能获取图片")
                        }
                    } catch (ex: Exception) {
                        runOnUiThread {
                            Toast.makeText(mContxt, "未能获取图片,网络错误", Toast.LENGTH_SHORT).show()
                        }
                        finish()
                    } finally {
                        // Runs on success and failure alike, releasing the connection after the
                        // body has been read.
                        connection.disconnect()
                    }
                }.start()
            } catch (ex: Exception) {
                Log.i("ERR", ex.toString())
            }
        }
        findViewById<ImageView>(R.id.iv_back_asp).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSaveToAlbum).setOnClickListener {
            // The dialog's handler starts the system permission request, and this click then
            // returns, so the user must tap save again after granting.
            if (!allPermissionsGranted()) {
                BambooApplication.mMessageUtils.showMessage(mContxt,
                    "软件需要您授权文件读写权限才能保存孩子相片", "好的", object : Handler() {
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)
                            ActivityCompat.requestPermissions(
                                this@ShowPhotoActivity,
                                REQUIRED_PERMISSIONS,
                                REQUEST_CODE_PERMISSIONS
                            )
                        }
                    })
                return@setOnClickListener
            }
            // Stops taps that come before decodeImg has assigned the bitmap, such as while the
            // download is still running or after it failed.
            if (!::bitmap.isInitialized) {
                Toast.makeText(mContxt, "保存失败", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // API 30 and above uses saveImageToGallery2, and older versions use
            // saveImageToGallery. Each returns a Boolean that is shown as a toast.
            if (Build.VERSION.SDK_INT >= 30) {
                if (ImgUtils.saveImageToGallery2(mContxt, bitmap)) {
                    Toast.makeText(mContxt, "保存成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(mContxt, "保存失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (ImgUtils.saveImageToGallery(mContxt, bitmap)) {
                    Toast.makeText(mContxt, "保存成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(mContxt, "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Removes one byte from the text and decodes the rest as Base64. The byte's position comes
     * from nn, the byte length minus one. nn is taken modulo 20 from 200000 upward, modulo 10 from
     * 100000 upward, and modulo 5 below that. An empty string leaves the bitmap unset.
     */
    private fun decodeImg(strRight: String) {

        if (strRight != "") {

            val chars = strRight.toByteArray(Charsets.UTF_8)
            val CHARS = ByteArray(chars.size - 1)

            val nn = chars.size - 1
            // For example, nn = 12 gives n = 12 % 5 = 2, so the byte at index 1 is removed. nn =
            // 150000 gives n = 0, so the last byte is removed.
            val n = if (nn >= 200000) {
                nn % 20
            } else if (nn >= 100000) {
                nn % 10
            } else {
                nn % 5
            }
            var i = 0
            // Because n never exceeds nn, index n - 1 stays inside CHARS, and the copy loops fill
            // exactly chars.size - 1 bytes.
            if (n != 0) {
                // drop the byte at index n - 1
                if (n - 1 > 0) {
                    do {
                        CHARS[i] = chars[i]
                        i++
                    } while (i < n - 1)
                }
                i = n - 1
                if (i < chars.size - 1) {
                    do {
                        CHARS[i] = chars[i + 1]
                        i++
                    } while (i < chars.size - 1)
                }
            } else if (chars.size - 1 > 0) {
                do {
                    CHARS[i] = chars[i]
                    i++
                } while (i < chars.size - 1)
            }

            // Malformed Base64 throws IllegalArgumentException, which is caught by the download
            // thread's catch block.
            val decodeString: ByteArray = Base64.decode(CHARS, Base64.DEFAULT)

            bitmap = BitmapFactory.decodeByteArray(
                decodeString,
                0, decodeString.size
            )

            val matrix = Matrix()
            // createBitmap shifts the rotated result back into view, so width and height swap; for
            // example, 800x600 becomes 600x800. Passing true filters the pixels while
            // transforming.
            matrix.setRotate(90f)
            bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
            bitmap = BitmapDrawable(bitmap).bitmap
            val watermaskLogo = BitmapFactory.decodeResource(
                resources,
                R.drawable.watermasklogo
            )
            // The logo is drawn 12 px from the left and top edges of the rotated image.
            bitmap = createWaterMaskBitmap(
                bitmap, watermaskLogo, 12, 12
            )!!
            runOnUiThread {
                val iv_photo = findViewById<ImageView>(R.id.iv_photo)
                iv_photo.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of src, with src drawn at the origin and the
     * watermark drawn over it at the given padding. A null src yields null. The watermark is not
     * scaled, so any part of it beyond src's edges is cut off.
     */
    fun createWaterMaskBitmap(
        src: Bitmap?,
        watermark: Bitmap,
        paddingLeft: Int,
        paddingTop: Int
    ): Bitmap? {
        if (src == null) {
            return null
        }
        val width = src.width
        val height = src.height
        //创建一个bitmap
        val newb = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        ) // 创建一个新的和SRC长度宽度一样的位图
        val cv = Canvas(newb)
        //draw src into
        cv.drawBitmap(src, 0f, 0f, null) //在 0，0坐标开始画入src
        //draw watermark into
        cv.drawBitmap(watermark, paddingLeft.toFloat(), paddingTop.toFloat(), null) //按左、上边距画入水印
        //save all clip
        cv.save() //保存
        //restore
        cv.restore() //恢复
        return newb
    }
}
