// Robolectric shadow, for tests only: Robolectric leaves Os.dup unimplemented (it returns null),
// which ends new ExifInterface(FileDescriptor) in a NullPointerException. Here dup hands back the
// descriptor it is given, so the Exif data is read from the real file.
package jp.co.zalroza.zalroza.nativedialog;

import android.system.Os;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowDupOs {
	@Implementation
	protected static FileDescriptor dup(FileDescriptor fd) {
		return fd;
	}
}
