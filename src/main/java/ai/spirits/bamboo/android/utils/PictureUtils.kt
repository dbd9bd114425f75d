/*
 * Writes a bitmap as a JPEG at quality 60 into a spiritsAi folder at the root of external storage,
 * then broadcasts a media-scanner intent for the file so the gallery can pick it up, and returns
 * the compress result, or false on IOException.
 */
package ai.spirits.bamboo.android.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PictureUtils {
    /*保存文件，设置路径*/
    @SuppressLint("SdCardPath")
    fun saveImageToGallery(context: Context, bmp: Bitmap): Boolean {
        val fileName: String
        val appDir = File(
            Environment.getExternalStorageDirectory().absolutePath + File.separator + "spiritsAi"
        )
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        // Named by epoch millis, e.g. 1234.jpg; a second save in the same millisecond overwrites
        // the first.
        fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(appDir, fileName)
        try {
            val fos = FileOutputStream(file)
            val isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos)
            fos.flush()
            fos.close()
            val uri = Uri.fromFile(file)
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri
                )
            )
            return isSuccess
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }
}
