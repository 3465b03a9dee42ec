package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The SDK's FileProvider, authority "<package>.lcm.fileprovider", paths in res/xml/lcm_file_paths.
 */
public class LCMFileProvider extends FileProvider {

    private static final String AUTHORITY_SUFFIX = ".lcm.fileprovider";

    /**
     * A content:// URI for a file under one of the shared directories; throws
     * IllegalArgumentException for any other file.
     */
    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
    }
}
