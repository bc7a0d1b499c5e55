/*
 * Static helpers shared by the screens. Toasts always use the application context from
 * KKApplication, so they can be shown from anywhere. Every dialog goes through showDialog, which
 * shows a KKDialog first and then fills it, and every OK button closes the dialog before calling
 * its listener. Time text comes from KKTimeUtil, and pixel sizes come from the display density.
 */
package com.valrelia.client.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.net.NetworkStatusManager;
import com.valrelia.client.app.view.KKDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	 * The kind of a toast, shown by the colour of its text.
	 */
	public enum ToastType {
		SUCCESS, NETERROR, REJECTED
	}

	/**
	 * A plain system toast, with no subtitle and no type.
	 */
	public static void toastKKShow(String msg) {
		toastKKShow(msg, null, null);
	}

	/**
	 * subTitle may be null or empty; it then shows the title alone.
	 */
	public static void toastKKShow(String title, String subTitle) {
		toastKKShow(title, subTitle, null);
	}

	public static void toastKKShow(String title, String subTitle, ToastType type) {
		Context context = KKApplication.getInstance();
		String text = TextUtils.isEmpty(subTitle) ? title : title + "\n" + subTitle;
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		if (type != null) {
			TextView view = new TextView(context);
			// Example: at density 1.5 the 12 dip padding is 18 px on each side.
			int pad = dip2px(12);
			view.setPadding(pad, pad, pad, pad);
			view.setGravity(Gravity.CENTER);
			view.setBackgroundColor(0xCC000000);
			view.setText(text);
			// green for a success, red for a network error or a rejection
			view.setTextColor(type == ToastType.SUCCESS ? context.getResources().getColor(
					R.color.txt_color_green) : 0xFFFF6E5E);
			toast.setView(view);
		}
		toast.show();
	}

	public static void toastKKShowNetError() {
		toastKKShow("网络连接失败", "请检查网络后重试", ToastType.NETERROR);
	}

	/**
	 * A dialog with the message, a cancel button and an OK button that closes it and then calls
	 * the listener. The dialog is returned so the caller can close it later.
	 */
	public static Dialog showKKTipDialog(Context context, String title, String msg,
			TipOkListener listener) {
		return showKKTipDialog(context, title, msg, listener, false, false);
	}

	/**
	 * onlyOk: one wide OK button instead of cancel and OK; the listener may then be null.
	 */
	public static Dialog showKKTipDialog(Context context, String title, String msg,
			TipOkListener listener, boolean onlyOk) {
		return showKKTipDialog(context, title, msg, listener, onlyOk, false);
	}

	/**
	 * warning: the line under the title is shown in red.
	 */
	public static Dialog showKKTipDialog(Context context, String title, String msg,
			TipOkListener listener, boolean onlyOk, boolean warning) {
		// The dialog is already showing when it comes back, so the warning styling is applied to a
		// visible dialog.
		KKDialog dialog = showDialog(context, title, msg, "确定", listener, onlyOk);
		if (warning) {
			dialog.showTitleLine();
			dialog.setTitleRedColor();
		}
		return dialog;
	}

	public static void showKKExitDialog(Activity activity, TipOkListener listener) {
		showDialog(activity, "退出", "确定要退出KK拼车吗？", "退出", listener, false);
	}

	/**
	 * Asks before calling; the call opens the dialer with the number.
	 */
	public static void callPhoneDialog(final Context context, final String phone, String title) {
		showDialog(context, title, phone, "呼叫", new TipOkListener() {
			@Override
			public void onConfirm() {
				// ACTION_DIAL only fills the dialer with the number; the user still places the
				// call, so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
				// Starting an activity from a context that is not an Activity needs
				// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}, false);
	}

	/**
	 * Shared by all dialogs: shows the KKDialog, sets the title and message only when they are
	 * non-empty, and wires one OK handler to either the bottom button or the positive button.
	 */
	private static KKDialog showDialog(Context context, String title, String msg, String okText,
			final TipOkListener listener, boolean onlyOk) {
		final KKDialog dialog = new KKDialog(context, R.style.KKDialog);
		// KKDialog finds its views when it is first shown, so the texts are set after show().
		dialog.show();
		if (!TextUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		if (!TextUtils.isEmpty(msg)) {
			dialog.setMessage(msg);
		}
		View.OnClickListener ok = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the listener runs; a null listener just closes it.
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		};
		if (onlyOk) {
			dialog.setBottomButton(okText, ok);
		} else {
			dialog.setPositiveButton(okText, ok);
		}
		return dialog;
	}

	/**
	 * 2 to 5 Chinese characters, nothing else.
	 */
	public static boolean checkChineseName(String name) {
		// matches() tests the whole string against the basic CJK ideograph range, so three such
		// characters pass, while one, six, or any Latin letter or space fails.
		return name != null && name.matches("^[\\u4e00-\\u9fa5]{2,5}$");
	}

	/**
	 * The largest centred circle of the picture, transparent outside; null for no picture.
	 */
	public static Bitmap convertHeadPicture(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Example: a 200×300 picture gives size 200, left 0 and top 50, so the middle 200×200
		// square is used.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The order matters: first clear to transparent, then draw the opaque circle, then draw
		// the picture with SRC_IN, which keeps its pixels only where the circle was drawn.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * The versionName of the installed app, "" when it cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			// versionName may be null when the manifest sets none; both that case and a missing
			// package give an empty string.
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A score or distance to one decimal place; null is 0.
	 */
	public static float switchScore(Number number) {
		// Example: 4.26 becomes round(42.6) = 43, then 4.3; halves round up, so -4.25 becomes
		// -4.2.
		return number == null ? 0 : Math.round(number.floatValue() * 10) / 10f;
	}

	public static boolean isNetworkConnected(Context context) {
		return NetworkStatusManager.isConnected();
	}

	/** Loads the picture into the view; with no address the view keeps the picture it has. */
	public static void showImageBitmap(String url, ImageView view, ImageLoadingListener listener) {
		// An empty or null url skips the loader, so the listener is not called either.
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, view, listener);
		}
	}

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentTime2m() {
		return KKTimeUtil.getTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}

	/**
	 * The MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String str2Md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// str must not be null; using UTF-8 bytes makes the hash the same on every device,
			// whatever its default charset.
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0–255, so a byte of -1 prints as "ff", and
				// %02x keeps leading zeros, so 10 prints as "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The display density, e.g. 1.5 on an hdpi screen.
	 */
	public static float getScale() {
		return KKApplication.getInstance().getResources().getDisplayMetrics().density;
	}

	public static int dip2px(float dip) {
		// Rounded to the nearest pixel, so 1 dip at density 1.5 is round(1.5) = 2 px.
		return Math.round(dip * getScale());
	}

	public static int getScreenWidthPixels(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static void hideKeyboard(Activity activity) {
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Appends the time and the stack trace to crash_log.txt in the app's files folder.
	 */
	public static void logCrashOnFile(Context context, Throwable ex) {
		File file = new File(context.getFilesDir(), "crash_log.txt");
		PrintWriter writer = null;
		try {
			// FileWriter in append mode keeps earlier crashes; each entry is the time, the trace
			// and a blank line.
			writer = new PrintWriter(new FileWriter(file, true));
			writer.println(KKTimeUtil.getTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
			ex.printStackTrace(writer);
			writer.println();
		} catch (IOException e) {
			// A write failure is only printed, not passed to the caller.
			printExceptionStackTrace(e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public static void printExceptionStackTrace(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Debug output: the values separated by spaces, printed only in a debug build.
	 */
	public static void println(Object... values) {
		if (KKApplication.isDebug) {
			StringBuilder sb = new StringBuilder();
			// A null value appends as "null", and a call with no values prints an empty line.
			for (Object value : values) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(value);
			}
			System.out.println(sb.toString());
		}
	}
}
