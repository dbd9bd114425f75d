package ai.spirits.bamboo.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Saves a photo to the gallery through ImageUtils2; true when it was saved.
 */
object ImgUtils {

    fun saveImageToGallery(context: Context, bmp: Bitmap): Boolean {
        return ImageUtils2.saveImageToGallery(context, bmp).isNotEmpty()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveImageToGallery2(context: Context, bmp: Bitmap): Boolean {
        return ImageUtils2.saveImageToGallery2(context, bmp).isNotEmpty()
    }
}
