package ai.spirits.bamboo.android.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.File
import java.io.IOException

/**
 * Saves a bitmap to the gallery as a JPEG through MediaStore and returns its content uri as text,
 * or "" when it could not be saved.
 */
object ImageUtils2 {

    /**
     * API 29 and above: the image goes to Pictures/spiritsAi and stays pending until written.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveImageToGallery2(context: Context, bmp: Bitmap, quality: Int = 100): String {
        val values = imageValues()
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "spiritsAi")
        values.put(MediaStore.Images.Media.IS_PENDING, 1)
        val uri = write(context, bmp, quality, values) ?: return ""
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        context.contentResolver.update(uri, values, null, null)
        return uri.toString()
    }

    /**
     * Below API 29 the media provider chooses the file itself.
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap, quality: Int = 100): String {
        return write(context, bmp, quality, imageValues())?.toString() ?: ""
    }

    private fun imageValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis().toString() + ".jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        return values
    }

    // Inserts the row and writes the JPEG into it; the row is removed again when writing fails.
    private fun write(context: Context, bmp: Bitmap, quality: Int, values: ContentValues): Uri? {
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("no output stream for $uri")
            out.use { if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, it)) throw IOException("could not write JPEG to $uri") }
        } catch (e: IOException) {
            e.printStackTrace()
            resolver.delete(uri, null, null)
            return null
        }
        return uri
    }
}
