/*
 * Something that shows a full-screen video stream, given as a Uri.
 */
package com.weldenor.aladdincore.model;

import android.net.Uri;

public interface Camera {

    Uri getFullscreenStreamUri();
}
