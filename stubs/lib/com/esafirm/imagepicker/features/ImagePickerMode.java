// Stand-in for ImagePicker (com.esafirm.imagepicker): how many images may be picked.
package com.esafirm.imagepicker.features;

public enum ImagePickerMode {
    SINGLE
}
