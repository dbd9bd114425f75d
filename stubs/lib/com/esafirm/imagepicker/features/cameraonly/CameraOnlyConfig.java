// Stand-in for ImagePicker (com.esafirm.imagepicker): take one photo with the camera.
package com.esafirm.imagepicker.features.cameraonly;

import com.esafirm.imagepicker.features.common.BaseConfig;

public class CameraOnlyConfig extends BaseConfig {
}
