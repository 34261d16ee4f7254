/*
 * Bridges Unity to Android's native date, time and image pickers, and reports each outcome through
 * UnityPlayer.UnitySendMessage to a game object and method names the caller passes in. Every show
 * method stores its caller, context and callback names in shared static fields, so a later call
 * replaces the earlier request's targets. Date and time answers are strings in the "yyyy-MM-dd
 * HH:mm" pattern, and a cancel sends an empty string. Image picking takes two steps:
 * showImagePickerDialog starts a chooser, and resultImagePickerDialog takes the activity result,
 * saves the rotated image to a cache file and sends its display name. getImagePickerData then
 * gives that file's path.
 */
package jp.co.zalroza.zalroza.nativedialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NativeDialogPulagin {
	private static final String DateTimeFormat = "yyyy-MM-dd HH:mm";
	/**
	 * This one formatter parses every input string and formats every answer, so callers must send
	 * exactly this pattern. A time of nine past seven in the evening is written as "19:09".
	 */
	private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat(DateTimeFormat);
	/**
	 * Seeded from the caller's input and then changed in place by the set listeners. Fields that a
	 * picker does not touch are carried over into the answer, such as the time of day for the date
	 * picker and the date for the time picker.
	 */
	private static Calendar mCalendar;
	private static long mMiniTimeInMills;
	private static long mMaxTimeInMills;
	private static Activity mActivity;
	private static Context mContext;
	private static DatePickerDialog mDatePickerDialog;
	private static TimePickerDialog mTimePickerDialog;
	/**
	 * This flag is false while a dialog is open. A set or a cancel makes it true, and onDismiss
	 * sends the negative message only while it is still false.
	 */
	private static boolean mIsFinish;
	private static String mGameObjectString;
	private static String mPositiveMethodString;
	private static String mNegativeMethodString;
	/**
	 * resultImagePickerDialog acts only on results that carry this request code.
	 */
	private static final int REQUEST_CODE_IMAGE_GET = 10;
	/**
	 * Holds the path of the saved cache file. It is null until a save succeeds, and it is set back
	 * to null when a new pick starts or a pick fails.
	 */
	private static String mImageFileName;


	public static void showDatePickerDialog(final Activity activity,
			final Context context, String currentDate,String miniDate,String maxDate, String gameObjectString, String positiveMethodString, String negativeMethodString) {
		mActivity = activity;
		mContext = context;
		mGameObjectString = gameObjectString;
		mPositiveMethodString = positiveMethodString;
		mNegativeMethodString = negativeMethodString;
		try {
			// If any of the three strings does not match the pattern, parse throws ParseException.
			// The catch below only logs it, so no dialog opens and Unity gets no message.
			mMiniTimeInMills = mDateTimeFormat.parse(miniDate).getTime();
			mMaxTimeInMills = mDateTimeFormat.parse(maxDate).getTime();
			mCalendar = Calendar.getInstance();
			Date date = mDateTimeFormat.parse(currentDate);
			mCalendar.setTimeInMillis(date.getTime());
			// Dialogs must be built and shown on the UI thread. This runs them on
			// UnityPlayer.currentActivity, not on the activity that was passed in.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DatePickerDialog.OnDateSetListener dl = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker,
								int year, int month, int dayOfMonth) {
							// DatePicker months start at zero, as Calendar's do. Hour and minute
							// stay as they were parsed from currentDate.
							mCalendar.set(year, month, dayOfMonth);
							mIsFinish = true;
							UnityPlayer.UnitySendMessage(mGameObjectString, mPositiveMethodString, mDateTimeFormat.format(mCalendar.getTime()));

						}
					};
					mDatePickerDialog = new DatePickerDialog(mContext, dl, mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
					DatePicker datePicker = mDatePickerDialog.getDatePicker();
					// Both bounds are in milliseconds parsed from miniDate and maxDate, and the
					// picker offers no date outside them.
					datePicker.setMinDate(mMiniTimeInMills);
					datePicker.setMaxDate(mMaxTimeInMills);
					// Dismiss fires whenever the dialog closes, also after a date is set or a
					// cancel; mIsFinish tells it that Unity has had its answer already.
					mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!mIsFinish) {
								UnityPlayer.UnitySendMessage(mGameObjectString, mNegativeMethodString, "");
							}
						}
					});
					// A cancel sends the negative message itself. It sets mIsFinish so that the
					// dismiss that follows does not send a second one.
					mDatePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mIsFinish = true;
							UnityPlayer.UnitySendMessage(mGameObjectString, mNegativeMethodString, "");
						}
					});
					// Resetting the flag before show keeps a true value left by an earlier dialog
					// from hiding this dialog's plain dismiss.
					mIsFinish = false;
					mDatePickerDialog.show();
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public static void showTimePickerDialog(final Activity activity,
			final Context context, String currentTime,String gameObjectString, String positiveMethodString, String negativeMethodString) {
		mActivity = activity;
		mContext = context;
		mGameObjectString = gameObjectString;
		mPositiveMethodString = positiveMethodString;
		mNegativeMethodString = negativeMethodString;
		try {
			Date date = mDateTimeFormat.parse(currentTime);
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(date.getTime());
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TimePickerDialog.OnTimeSetListener tl = new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Only hour and minute change. The date parsed from currentTime stays,
							// so the answer is still a full date-time string.
							mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							mCalendar.set(Calendar.MINUTE, minute);
							mIsFinish = true;
							UnityPlayer.UnitySendMessage(mGameObjectString, mPositiveMethodString, mDateTimeFormat.format(mCalendar.getTime()));
						}
					};
					// The final true selects the 24-hour view, which matches HH in the pattern.
					mTimePickerDialog = new TimePickerDialog(mContext, tl,mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
					mTimePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!mIsFinish) {
								UnityPlayer.UnitySendMessage(mGameObjectString, mNegativeMethodString, "");
							}
						}
					});
					mTimePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mIsFinish = true;
							UnityPlayer.UnitySendMessage(mGameObjectString, mNegativeMethodString, "");
						}
					});
					mIsFinish = false;
					mTimePickerDialog.show();
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public static void showImagePickerDialog(final Activity activity,final Context context, String gameObjectString, String positiveMethodString, String negativeMethodString) {
		mActivity = activity;
		mContext = context;
		mGameObjectString = gameObjectString;
		mPositiveMethodString = positiveMethodString;
		mNegativeMethodString = negativeMethodString;
		// Clearing the path makes getImagePickerData return "" until this pick has been saved.
		mImageFileName = null;
		//インテントのアクションにACTION_GET_CONTENTを、タイプに”image/*”をセット
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		//インテント発行
		if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
			mActivity.startActivityForResult(intent, REQUEST_CODE_IMAGE_GET);
		}

	}

	/**
	 * Any other request code is ignored. A result that is not OK, a null intent or a null file
	 * name falls through to the failure message with an empty errorMsg. A caught exception sends
	 * its own message instead.
	 */
	public static void resultImagePickerDialog(int requestCode, int resultCode, Intent intent) {
		switch (requestCode){
			case REQUEST_CODE_IMAGE_GET:
				String errorMsg = "";
				//画像情報がきた時
				if (resultCode == Activity.RESULT_OK) {
					if (intent != null) {
						//画像の情報を取得
						Uri resultUri = intent.getData();
						String fileName = getFileNameFromUri(mContext,resultUri);
						if(fileName != null) {
							//画像は一旦ファイルとして保存し、Unity側からはgetImagePickerDataでファイルパスを取得する
							try {
								// 画像のbitmapを取得
								Bitmap bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), resultUri);

								//Exif情報から画像の回転角を求める
								int rotate=0;
								Matrix mat = new Matrix();
								// Above API level N, the orientation is read from the EXIF data
								// through a file descriptor, which is closed in the finally block.
								// Older versions read MediaStore's ORIENTATION column, which
								// already holds degrees.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
									ParcelFileDescriptor parcelFileDescriptor =
											mContext.getContentResolver().openFileDescriptor(resultUri, "r");
									int orientation;
									try {
										FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
										ExifInterface exif = new ExifInterface(fileDescriptor);
										orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
									} finally {
										parcelFileDescriptor.close();
									}

									// Any other EXIF value leaves rotate at 0 and the image
									// unrotated, including normal, undefined or mirrored
									// orientations.
									switch (orientation) {
										case ExifInterface.ORIENTATION_ROTATE_90:
											rotate = 90;
											break;
										case ExifInterface.ORIENTATION_ROTATE_180:
											rotate = 180;
											break;
										case ExifInterface.ORIENTATION_ROTATE_270:
											rotate = 270;
											break;
									}
								}
								else{
									Cursor c = MediaStore.Images.Media.query(
											mContext.getContentResolver(),
											resultUri,
											new String[]{MediaStore.Images.ImageColumns.ORIENTATION}
									);
									if(c!=null){
										if (c.moveToFirst()) {
											rotate = c.getInt(0);
										}
										c.close();
									}													}

								//回転角が0以外の場合は画像を回転する
								if( rotate!=0){
									mat.postRotate(rotate);
								}
								// 品質を維持したまま拡大縮小なしで回転のみ行う
								int width = bmp.getWidth();
								int height = bmp.getHeight();

								//画像サイズの制限切る
								if( width>=10000 || height>=10000){
									throw new Exception("画像のwidth/heightが10000を超えている");
								}
								// The matrix applies only the rotation, so a 4000 by 3000 bitmap
								// rotated by 90 comes out 3000 by 4000. The true argument turns on
								// filtering.
								Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, mat, true);

								//ストレージの状態をチェックし、cacheのパスを設定する
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
									mImageFileName = mContext.getExternalCacheDir() + "/noteImageTemp.dat";
								}else{
									mImageFileName = mContext.getCacheDir() + "/noteImageTemp.dat";
								}

								//画像を保存する
								File file = new File(mImageFileName);
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(file);

								//画像タイプに応じて保存フォーマットを変える
								if((fileName.endsWith(".jpg"))|(fileName.endsWith(".jpeg"))|(fileName.endsWith(".Jpg"))|(fileName.endsWith(".Jpeg"))|(fileName.endsWith(".JPG"))|(fileName.endsWith(".JPEG"))){
									resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								}
								else{
									resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								}
								fos.flush();
								fos.close();

								//Unity側に成功結果を送る（fileName）
								UnityPlayer.UnitySendMessage(mGameObjectString, mPositiveMethodString, fileName);
								return;
							} catch (FileNotFoundException e) {
								errorMsg = e.getMessage();
								e.printStackTrace();
							} catch (IOException e) {
								errorMsg = e.getMessage();
								e.printStackTrace();
							} catch (Exception e) {
								errorMsg = e.getMessage();
								e.printStackTrace();
							}
						}
					}
				}

				//Unity側に失敗結果を送る
				// 失敗時処理
				mImageFileName = null;
				UnityPlayer.UnitySendMessage(mGameObjectString, mNegativeMethodString,errorMsg);
				break;
		}
	}

	/**
	 * This method uses the names passed to it, not the stored callback names. It sends the saved
	 * path, or "" when there is none, to the same method either way.
	 */
	public static void getImagePickerData(String gameObjectString, String successMethodName) {
		if(mImageFileName != null){
			UnityPlayer.UnitySendMessage(gameObjectString, successMethodName, mImageFileName);
		}
		else {
			UnityPlayer.UnitySendMessage(gameObjectString, successMethodName, "");
		}
		return;
	}

	/**
	 * For a content URI this returns the provider's DISPLAY_NAME column, and for a file URI the
	 * last path segment. It returns null for a null URI, for any other scheme and when the query
	 * gives no row.
	 */
	public static String getFileNameFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String result = null;
		// Uri が content スキームの場合
		if (uri.getScheme().equals("content")) {
			String[] projection = { OpenableColumns.DISPLAY_NAME };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// 取得したカーソルから、ファイル名のカラムのインデックスを取得する
					int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
					result = cursor.getString(index);
				}
				cursor.close();
			}
		// Uri が file スキームの場合
		} else if (uri.getScheme().equals("file")) {
			result = new File(uri.getPath()).getName();
		}
		return result;
	}

}
