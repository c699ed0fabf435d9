// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {
    /** A content URI for file through the FileProvider that the manifest declares. */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".kgtools.fileprovider", file);
    }
}
