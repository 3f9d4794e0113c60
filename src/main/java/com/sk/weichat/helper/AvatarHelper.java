/*
 * Builds avatar download addresses from a user id. It also shows video thumbnails, taking them
 * from the app's memory cache or making and caching them.
 */
package com.sk.weichat.helper;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.sk.weichat.IMAppHelper;

public class AvatarHelper {
    private static AvatarHelper INSTANCE;

    public static AvatarHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AvatarHelper();
        }
        return INSTANCE;
    }

    /**
     * Avatars lie under the avatar address as files/avatar/t/<userId>.jpg (thumb) and
     * files/avatar/o/<userId>.jpg (original).
     */
    public static String getAvatarUrl(String userId, boolean isThumb) {
        // Plain concatenation, so the base address must end with a slash; for user 10001 and a
        // thumb, the result is the base plus files/avatar/t/10001.jpg.
        return IMAppHelper.downloadAvatarUrlDefault + "files/avatar/" + (isThumb ? "t/" : "o/") + userId + ".jpg";
    }

    public void displayVideoThumb(String videoPath, ImageView imageView) {
        Bitmap bitmap = IMAppHelper.getInstance().getBitmapFromMemCache(videoPath);
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            // A null thumbnail is not cached, so the next call tries again; the view is still set
            // to null, which clears any earlier image.
            if (bitmap != null) {
                IMAppHelper.getInstance().addBitmapToMemoryCache(videoPath, bitmap);
            }
        }
        imageView.setImageBitmap(bitmap);
    }
}
