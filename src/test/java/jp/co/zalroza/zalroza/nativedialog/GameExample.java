/*
 * Plays a Unity game's side of the native dialog plug-in in one Robolectric run. It opens the date
 * picker, then the time picker, then the image picker, and answers each one from system properties
 * before opening the next. At the end it prints every UnitySendMessage call in the order it was
 * made. Dates are read as yyyy-MM-dd, times as HH:mm, and the image as a file path; "current",
 * "min" and "max" go to the plug-in as given.
 */
package jp.co.zalroza.zalroza.nativedialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the Unity game's part on Robolectric and prints each UnitySendMessage call. Its
 * input comes as system properties (see the README); a pick that is not given is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() {
		// setup() takes the activity through create, start and resume, so dialogs can be shown on
		// it and results can be delivered to it.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Registers a gallery, so the image picker's GET_CONTENT intent resolves to an activity
		// and a started request can be found further down.
		NativeDialogPulaginTest.addGallery(activity);

		NativeDialogPulagin.showDatePickerDialog(activity, activity, System.getProperty("current"), System.getProperty("min"), System.getProperty("max"), "Game", "OnDate", "OnDateCancel");
		String pickDate = System.getProperty("pickDate");
		if (pickDate != null) {
			// A pick of "2027-02-03" splits into 2027, 2 and 3; the month is lowered to 1 because
			// DatePicker counts months from 0.
			String[] date = pickDate.split("-");
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
		}
		answer(pickDate);

		NativeDialogPulagin.showTimePickerDialog(activity, activity, System.getProperty("current"), "Game", "OnTime", "OnTimeCancel");
		String pickTime = System.getProperty("pickTime");
		if (pickTime != null) {
			String[] time = pickTime.split(":");
			((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
		}
		answer(pickTime);

		NativeDialogPulagin.showImagePickerDialog(activity, activity, "Game", "OnImage", "OnImageError");
		String image = System.getProperty("image");
		// The request the image picker started is answered with a file URI from the absolute path,
		// or cancelled with no data when "image" is unset.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				image == null ? null : new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
		// Called after the result arrives, so the plug-in sends the saved image's path, or an
		// empty message if there was none.
		NativeDialogPulagin.getImagePickerData("Game", "OnImageData");

		for (String message : NativeDialogPulaginTest.sent()) {
			System.out.println(message);
		}
	}

	/** Presses OK on the open dialog when a pick was given, else Cancel. */
	private static void answer(String pick) {
		// This is null when no dialog was shown, for example when the current date cannot be
		// parsed, and then no button is pressed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null) {
			dialog.getButton(pick != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// Runs the listeners that the click posted to the main looper, so this dialog's
			// message is sent before the next dialog opens.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
