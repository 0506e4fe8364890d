/*
 * Builds and shows modal AlertDialogs through many alert overloads that fill in defaults and all
 * funnel into the final thirteen-argument method. The defaults are a confirm label on the positive
 * button, -1 for any button left out, the info label when the title is empty, and null listeners,
 * which let a button simply close the dialog. The final method builds the dialog on the calling
 * thread, shows it on the UI thread when given an Activity, and returns it so callers can dismiss
 * it later.
 */
package com.caltevio.playerlib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.caltevio.playerlib.R;

public class DpUtil {
	private static AlertDialog retDialog;
	
	/**
	 * Loads the message from resources, then shows it under the info title with a single confirm
	 * button.
	 */
	public static void alert(Context context, int msgResId)
	{
		alert(context, context.getString(msgResId));
	}
	
	public static void alert(Context context, String message)
	{
		alert(context, null, message, null);
	}
	
	public static void alert(Context context, String title, String message)
	{
		alert(context, title, message, null);
	}

	/**
	 * Here the int is the positive button's label resource, not the message; only that button is
	 * shown, and it has no listener.
	 */
	public static void alert(Context context, int positiveResId, String message)
	{
		alert(context, positiveResId, -1, message, null, null);
	}
	
	/**
	 * Shows the resource message with a confirm button that runs positiveListener, after which the
	 * dialog closes.
	 */
	public static void alert(Context context, int msgResId, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, R.string.label_confirm, -1, context.getString(msgResId), positiveListener, null);
	}

	public static void alert(Context context, int positiveResId, String message, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, positiveResId, -1, message, positiveListener, null);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, R.string.label_confirm, -1, message, positiveListener, null);
	}
	
	public static void alert(Context context, String title, String message, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, title, R.string.label_confirm, -1, message, positiveListener, null);
	}
	
	public static void alert(Context context, String title, String message, int positiveResId, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, title, positiveResId, -1, message, positiveListener, null);
	}
	
	public static void alert(Context context, String title, String message, String code, String phone, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, title, R.string.label_confirm, -1, message, code, phone, positiveListener, null);
	}
	
	/**
	 * Apart from the final method, this is the only overload that forwards a dismiss listener,
	 * which fires however the dialog closes.
	 */
	public static void alert(Context context, String title, String message, String code, String phone, DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener dismissListener)
	{
		alert(context, title, null, R.string.label_confirm, -1, -1, message, code, phone, positiveListener, null, null, dismissListener);
	}

	/**
	 * Two-button form: confirm runs positiveListener and cancel runs negativeListener.
	 */
	public static void alert(Context context, int msgResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, R.string.label_confirm, R.string.label_cancel, context.getString(msgResId), positiveListener, negativeListener);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, R.string.label_confirm, R.string.label_cancel, message, positiveListener, negativeListener);
	}

	public static void alert(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, title, R.string.label_confirm, R.string.label_cancel, message, positiveListener, negativeListener);
	}
	
	/**
	 * Three-button form labelled confirm, stop and cancel, with stop placed on the neutral button.
	 */
	public static void alert(Context context, int msgResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, null, R.string.label_confirm, R.string.label_stop, R.string.label_cancel, context.getString(msgResId), positiveListener, neutralListener, negativeListener);
	}
	
	public static void alert(Context context, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, null, R.string.label_confirm, R.string.label_stop, R.string.label_cancel, message, positiveListener, neutralListener, negativeListener);
	}
	
	/**
	 * Passing -1 as neutralResId keeps the three-button method from adding a neutral button.
	 */
	public static void alert(Context context, String title, int positiveResId, int negativeResId, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, title, positiveResId, -1, negativeResId, message, positiveListener, null, negativeListener);
	}
	
	public static void alert(Context context, String title, int positiveResId, int negativeResId, String message, String code, String phone, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, title, positiveResId, -1, negativeResId, message, code, phone, positiveListener, null, negativeListener);
	}
	
	public static void alert(Context context, int positiveResId, int negativeResId, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, null, positiveResId, -1, negativeResId, message, positiveListener, null, negativeListener);
	}
	
	public static void alert(Context context, String title, int positiveResId, int neutralResId, int negativeResId, String message, String code, String phone, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, title, null, positiveResId, neutralResId, negativeResId, message, code, phone, positiveListener, neutralListener, negativeListener);
	}
	
	public static void alert(Context context, String title, int positiveResId, int neutralResId, int negativeResId, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, title, null, positiveResId, neutralResId, negativeResId, message, null, null, positiveListener, neutralListener, negativeListener);
	}
	
	/**
	 * A custom view takes the place of the message, so message, code and phone are passed on as
	 * null.
	 */
	public static void alert(Context context, String title, View alertView, DialogInterface.OnClickListener positiveListener)
	{
		alert(context, title, alertView, R.string.label_confirm, -1, -1, null, null, null, positiveListener, null, null);
	}

	public static void alert(Context context, String title, View alertView, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		alert(context, title, alertView, R.string.label_confirm, -1, R.string.label_cancel, null, null, null, positiveListener, null, negativeListener);
	}

	/**
	 * Passing -1 for negativeResId leaves only the positive button.
	 */
	public static AlertDialog alert(Context context, String title, View alertView, int positiveResId, int negativeResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		return alert(context, title, alertView, positiveResId, -1, negativeResId, null, null, null, positiveListener, null, negativeListener);
	}
	
	public static AlertDialog alert(Context context, String title, View alertView, int positiveResId, int neutralResId, int negativeResId, String message, String code, String phone, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener)
	{
		return alert(context, title, alertView, positiveResId, neutralResId, negativeResId, message, code, phone, positiveListener, neutralListener, negativeListener, null);
	}
	
	/**
	 * A negative id means that button is not added. For example, alert(ctx, "Hi", pos, neg)
	 * arrives here with positiveResId = label_confirm, neutralResId = -1 and negativeResId =
	 * label_cancel, so it shows two buttons.
	 */
	public static AlertDialog alert(Context context, String title, View alertView, int positiveResId, int neutralResId, int negativeResId, String message, String code, String phone, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if(positiveResId >= 0) 	builder.setPositiveButton(positiveResId, positiveListener);
		if(neutralResId >= 0) 	builder.setNeutralButton(neutralResId, neutralListener);
		if(negativeResId >= 0) 	builder.setNegativeButton(negativeResId, negativeListener);
		
		// A null or empty title falls back to the info label, so every dialog has a title.
		if(TextUtils.isEmpty(title)) title = context.getResources().getString(R.string.label_info);
		builder.setTitle(title);
		
		// When both are given, the custom view is shown and the message is not.
		if(alertView != null) builder.setView(alertView);
		else builder.setMessage(message);
		// Back presses and outside taps do not close the dialog, only its buttons or code do. A
		// dialog given no button ids can therefore only be closed by calling dismiss on the
		// returned object.
		builder.setCancelable(false);
		
		if(dismissListener != null) builder.setOnDismissListener(dismissListener);
		final AlertDialog retDialog = builder.create();
		
		// For an Activity, show goes through runOnUiThread so worker threads can call alert; on
		// the UI thread it runs at once. Other contexts show on the calling thread.
		if(context instanceof Activity)
		{
			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					retDialog.show();
				}
			});
		}
		else retDialog.show();
		
		// When called off the UI thread, the dialog may not be showing yet at the moment it is
		// returned.
		return retDialog;
	}
	
	
}
