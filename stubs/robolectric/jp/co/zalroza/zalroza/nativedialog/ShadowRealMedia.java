// Robolectric shadow, for tests only: Robolectric's own shadow of MediaStore.Images.Media returns a
// made-up 100x100 bitmap from getBitmap. This one has no methods, so the real getBitmap decodes the
// real stream.
package jp.co.zalroza.zalroza.nativedialog;

import android.provider.MediaStore;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowRealMedia {
}
