package jp.co.zalroza.zalroza.nativedialog;

import android.app.Activity;
import android.content.Intent;

/** Does what the plug-in asks of the game's activity: it forwards onActivityResult. */
public class GameActivity extends Activity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		NativeDialogPulagin.resultImagePickerDialog(requestCode, resultCode, intent);
	}
}
