/*
 * Tests the plug-in's date, time and image pickers and its file naming under Robolectric. Each
 * test drives a dialog, or the picker's activity result, the way a user would. It then compares
 * the UnitySendMessage calls that sent() reads back from the "Unity" log tag. setUp gives each
 * test a fresh GameActivity, so results that pass through the shadow activity reach the plug-in by
 * way of onActivityResult. GameExample reuses addGallery and sent().
 */
package jp.co.zalroza.zalroza.nativedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogPulaginTest {
	private GameActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	/** What UnitySendMessage recorded, in order, once the dialogs' queued listeners have run. */
	static List<String> sent() {
		// Without idling, the listeners that button clicks posted to the main looper would not
		// have run yet, and their messages would be missing.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		// Each call reads the whole log for the test, so later assertions also list the messages
		// that earlier steps had already checked.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private void showDatePicker(String currentDate) {
		NativeDialogPulagin.showDatePickerDialog(activity, activity, currentDate, "2026-01-01 00:00", "2027-12-31 00:00", "Go", "OnOk", "OnNo");
	}

	@Test
	public void datePickerOpensOnCurrentDateAndSendsOkAloneOrOneCancel() throws Exception {
		showDatePicker("2026-12-16 10:30");
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.getDatePicker();
		// "2026-12-16" is expected as month 11, because DatePicker counts months from 0.
		assertEquals(Arrays.asList(2026, 11, 16), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals(format.parse("2026-01-01 00:00").getTime(), picker.getMinDate());
		assertEquals(format.parse("2027-12-31 00:00").getTime(), picker.getMaxDate());
		picker.updateDate(2027, 1, 3);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Only the date comes from the picker; the time 10:30 is kept from the current date, and
		// updateDate's month 1 is sent as "02".
		assertEquals(Arrays.asList("Go.OnOk(2027-02-03 10:30)"), sent());

		showDatePicker("2026-12-16 10:30");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
		// Cancel adds exactly one message with an empty argument, and no OK message.
		assertEquals(Arrays.asList("Go.OnOk(2027-02-03 10:30)", "Go.OnNo()"), sent());
	}

	@Test
	public void datePickerWithUnparsableDateShowsNoDialog() {
		showDatePicker("16/12/2026");
		// A date that does not match yyyy-MM-dd HH:mm opens no dialog and sends nothing, not even
		// the cancel message.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	public void timePickerOpensOnCurrentTimeAndSendsOkAloneOrOneCancel() {
		NativeDialogPulagin.showTimePickerDialog(activity, activity, "2026-12-16 10:30", "Go", "OnOk", "OnNo");
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The dialog must open on the current time, in 24-hour view.
		assertEquals(Arrays.asList(10, 30, true), Arrays.asList(shadowOf(dialog).getHourOfDay(), shadowOf(dialog).getMinute(), shadowOf(dialog).getIs24HourView()));
		dialog.updateTime(21, 5);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// Only the time changes; the date part of the current value is sent unchanged.
		assertEquals(Arrays.asList("Go.OnOk(2026-12-16 21:05)"), sent());

		NativeDialogPulagin.showTimePickerDialog(activity, activity, "2026-12-16 10:30", "Go", "OnOk", "OnNo");
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("Go.OnOk(2026-12-16 21:05)", "Go.OnNo()"), sent());
	}

	/** Makes the device's gallery answer ACTION_GET_CONTENT for image/*. */
	static void addGallery(Activity activity) {
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "Gallery";
		Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		// Robolectric resolves only intents that match this one in action, type and category.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(getContent, gallery);
	}

	/** Shows the image picker through the device's gallery and answers it with the given result. */
	private void pickImage(int resultCode, Intent result) {
		addGallery(activity);
		NativeDialogPulagin.showImagePickerDialog(activity, activity, "Go", "OnImage", "OnNoImage");
		// Called before any result has arrived; this produces the first message, "Go.OnData()",
		// with an empty argument.
		NativeDialogPulagin.getImagePickerData("Go", "OnData");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The picker must start the gallery with request code 10.
		assertEquals(10, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, resultCode, result);
		// Called after the result, this produces the third message, which holds the saved path or
		// is empty.
		NativeDialogPulagin.getImagePickerData("Go", "OnData");
	}

	/** A 4x2 JPEG file whose Exif orientation says it is to be turned 90 degrees. */
	private Intent rotatedImage(String name) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 4 wide and 2 high, so a 90-degree turn shows up as 2 by 4 in the saved file.
			Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return new Intent().setData(Uri.fromFile(file));
	}

	/** The saved image's size and first byte (0xFF for JPEG, 0x89 for PNG), from the path that getImagePickerData sent. */
	private static List<Object> savedImage() throws Exception {
		// Index 2 is the OnData message sent after the result; indexes 0 and 1 are the empty
		// OnData message and OnImage.
		String message = sent().get(2);
		// Strips "Go.OnData(" and the closing parenthesis, leaving the path.
		String path = message.substring("Go.OnData(".length(), message.length() - 1);
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		try (FileInputStream in = new FileInputStream(path)) {
			return Arrays.asList(bitmap.getWidth(), bitmap.getHeight(), in.read());
		}
	}

	@Test
	public void imagePickerSavesTheUprightJpegAndSendsItsName() throws Exception {
		pickImage(Activity.RESULT_OK, rotatedImage("photo.jpg"));
		File saved = new File(activity.getCacheDir(), "noteImageTemp.dat");
		// OnImage carries the picked file's name, while OnData carries the path of
		// noteImageTemp.dat in the cache directory.
		assertEquals(Arrays.asList("Go.OnData()", "Go.OnImage(photo.jpg)", "Go.OnData(" + saved + ")"), sent());
		// 2 by 4 shows that the Exif rotation was applied, and 0xFF shows that a name ending in
		// .jpg is saved as JPEG.
		assertEquals(Arrays.asList(2, 4, 0xFF), savedImage());
	}

	@Test
	public void imagePickerSavesOtherNamesAsPng() throws Exception {
		pickImage(Activity.RESULT_OK, rotatedImage("photo.gif"));
		// The same JPEG content, picked under a .gif name, is saved as PNG, so the format follows
		// the name, not the content.
		assertEquals(Arrays.asList(2, 4, 0x89), savedImage());
	}

	@Test
	public void imagePickerCancelSendsEmptyNegative() {
		pickImage(Activity.RESULT_CANCELED, null);
		// On cancel, the negative callback gets an empty argument, and the later data request
		// stays empty.
		assertEquals(Arrays.asList("Go.OnData()", "Go.OnNoImage()", "Go.OnData()"), sent());
	}

	@Test
	public void fileNameComesFromTheProviderOrTheFilePathOnly() {
		Robolectric.setupContentProvider(Names.class, "names");
		// A content URI is named by querying its provider; a file URI by the last segment of its
		// path; any other scheme gives null.
		assertEquals("holiday.jpg", NativeDialogPulagin.getFileNameFromUri(activity, Uri.parse("content://names/42")));
		assertEquals("photo.png", NativeDialogPulagin.getFileNameFromUri(activity, Uri.parse("file:///sdcard/DCIM/photo.png")));
		assertNull(NativeDialogPulagin.getFileNameFromUri(activity, Uri.parse("https://example.com/photo.png")));
	}

	/** A provider that names every image it is asked about "holiday.jpg". */
	public static class Names extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The row holds one value, so the caller's projection must name exactly one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"holiday.jpg"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
