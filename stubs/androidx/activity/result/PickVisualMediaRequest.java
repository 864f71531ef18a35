/*
 * Stand-in for AndroidX Activity's PickVisualMediaRequest: which kind of media the picker offers.
 */
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Without setMediaType the type stays null here; AndroidX defaults it to images and videos.
 */
public class PickVisualMediaRequest {

    private final ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;

    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    public static final class Builder {
        private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            return new PickVisualMediaRequest(mediaType);
        }
    }
}
