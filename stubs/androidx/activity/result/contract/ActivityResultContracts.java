/*
 * Stand-in for AndroidX Activity's ActivityResultContracts, with the one contract the app uses:
 * PickVisualMedia opens the system's photo and video picker and reads back the picked Uri.
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

/**
 * createIntent always uses ACTION_PICK_IMAGES, unlike AndroidX, which falls back to another picker
 * when the photo picker is unavailable; only VideoOnly exists.
 */
public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {

        public interface VisualMediaType {
            String getMimeType();
        }

        public static final class VideoOnly implements VisualMediaType {
            public static final VideoOnly INSTANCE = new VideoOnly();

            private VideoOnly() {
            }

            @Override
            public String getMimeType() {
                return "video/*";
            }
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.getMediaType().getMimeType());
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }
}
