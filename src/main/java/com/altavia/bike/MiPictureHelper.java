package com.altavia.bike;

import android.content.Context;
import android.net.Uri;

public class MiPictureHelper {

    /**
     * MIUI's gallery hands back file Uris as well as media content Uris; both resolve as anywhere.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }
}
