// Stand-in for ImagePicker (com.esafirm.imagepicker): reads images out of a platform picker's result.
package com.esafirm.imagepicker.features;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    /**
     * The Uris of a platform picker's result (data, or clip data when several were picked); null
     * when there are none. Only a file Uri has a path here; launchers from registerImagePicker
     * give every image a local file.
     */
    public static List<Image> getImages(Intent intent) {
        List<Uri> uris = uris(intent);
        if (uris.isEmpty()) return null;
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            images.add(new Image(uri, ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null));
        }
        return images;
    }

    /**
     * The images of a platform picker's or camera's result, each copied into a file in the cache
     * directory so it has a path: a picked Uri is copied as it is, the camera's thumbnail (the
     * "data" extra, as no output Uri is given) is saved as JPEG.
     */
    static List<Image> imagesFrom(Context context, Intent intent) throws IOException {
        List<Image> images = new ArrayList<>();
        if (intent == null) return images;
        Bitmap photo = intent.getParcelableExtra("data");
        if (photo != null) {
            File file = newFile(context);
            try (OutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            images.add(new Image(Uri.fromFile(file), file.getPath()));
            return images;
        }
        for (Uri uri : uris(intent)) {
            File file = newFile(context);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            images.add(new Image(uri, file.getPath()));
        }
        return images;
    }

    private static List<Uri> uris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (intent == null) return uris;
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        }
        if (uris.isEmpty() && intent.getData() != null) uris.add(intent.getData());
        return uris;
    }

    private static File newFile(Context context) throws IOException {
        return File.createTempFile("picked", ".jpg", context.getCacheDir());
    }
}
