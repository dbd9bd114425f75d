// Stand-in for ImagePicker (com.esafirm.imagepicker): what a launcher is started with.
package com.esafirm.imagepicker.features.common;

public abstract class BaseConfig {
}
