// Stand-in for the Facebook SDK's SharePhoto (the SDK cannot be reached here): one photo to share;
// the fields are public so tests can read what was shown.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public class SharePhoto {
    public final Uri imageUrl;
    public final Bitmap bitmap;
    public final boolean userGenerated;

    private SharePhoto(Uri imageUrl, Bitmap bitmap, boolean userGenerated) {
        this.imageUrl = imageUrl;
        this.bitmap = bitmap;
        this.userGenerated = userGenerated;
    }

    public static class Builder {
        private Uri imageUrl;
        private Bitmap bitmap;
        private boolean userGenerated;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(imageUrl, bitmap, userGenerated);
        }
    }
}
