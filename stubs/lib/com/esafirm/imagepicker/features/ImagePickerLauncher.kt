// Stand-in for ImagePicker (com.esafirm.imagepicker): hands the pick on to the platform's picker and camera.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.features.common.BaseConfig
import com.esafirm.imagepicker.model.Image
import java.io.IOException

class ImagePickerLauncher(private val launcher: ActivityResultLauncher<Intent>) {
    /** CameraOnlyConfig takes a photo (ACTION_IMAGE_CAPTURE); an ImagePickerConfig picks one image (ACTION_GET_CONTENT). */
    fun launch(config: BaseConfig) {
        val intent = if (config is CameraOnlyConfig) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        }
        launcher.launch(intent)
    }
}

/** Must be called before the activity is started (e.g. from a property initializer). The callback gets an empty list when nothing was picked. */
fun ComponentActivity.registerImagePicker(callback: (List<Image>) -> Unit): ImagePickerLauncher {
    val activity = this
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        var images: List<Image> = emptyList()
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                images = ImagePicker.imagesFrom(activity, result.data)
            } catch (e: IOException) {
                Log.w("ImagePicker", "cannot read the picked image", e)
            }
        }
        callback(images)
    }
    return ImagePickerLauncher(launcher)
}
