// Stand-in for ImagePicker (com.esafirm.imagepicker): the gallery picker's settings.
package com.esafirm.imagepicker.features

import com.esafirm.imagepicker.features.common.BaseConfig

/**
 * Pick from the gallery. The platform's picker has no counterpart for returnMode, isShowCamera
 * and isFolderMode; they are kept and have no effect. Only ImagePickerMode.SINGLE exists.
 */
class ImagePickerConfig : BaseConfig() {
    var mode: ImagePickerMode = ImagePickerMode.SINGLE
    var returnMode: ReturnMode = ReturnMode.ALL
    var isShowCamera: Boolean = false
    var isFolderMode: Boolean = false
}

fun ImagePickerConfig(builder: ImagePickerConfig.() -> Unit): ImagePickerConfig = ImagePickerConfig().apply(builder)
