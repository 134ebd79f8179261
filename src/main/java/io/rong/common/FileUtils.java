package io.rong.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtils {
    /** @return the stored file that a file:// Uri names, or null when there is no such file */
    public static FileInfo getFileInfoByUri(Context context, Uri uri) {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        File file = new File(uri.getPath());
        return file.isFile() ? new FileInfo(file.getName()) : null;
    }
}
