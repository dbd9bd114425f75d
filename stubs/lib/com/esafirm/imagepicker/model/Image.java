// Stand-in for ImagePicker (com.esafirm.imagepicker): one picked image.
package com.esafirm.imagepicker.model;

import android.net.Uri;

public class Image {
    private final Uri uri;
    private final String path;

    public Image(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    /** A local file holding the image; null when there is none. */
    public String getPath() {
        return path;
    }
}
