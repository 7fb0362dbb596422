/*
 * Builds and immediately shows three alert dialogs, for becoming a fan, for users who already are
 * fans, and for missing connectivity. Button listeners play a positive or negative click sound
 * through the shared SinContext sound methods. Only the become-a-fan path does network work: it
 * checks connectivity, asks ApplicationController to register the user, posts the result toast and
 * the fan flag update through the caller's Handler, then starts the next screen.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.model.Taldetor;

public class Dialogs {

	public static final String TAG = "Dialogs - ";

	/**
	 * The Activity serves both as the dialog's context and as the starting point for the next
	 * screen after success.
	 */
	public static void showBecomeAFanDialog(final Activity context, final Handler handler) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setIcon(R.drawable.si_common_ico_fan_become)
			.setTitle(R.string.si_common_fan_button_became_a_fan)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				L.d(TAG, "Become a Fan clicked");

				// With no connection nothing is sent: a short toast is shown directly and the
				// negative sound plays.
				if (NetUtils.isNetworkAvailable(context)) {
					ApplicationController appController = new ApplicationController();

					// becomeFan runs synchronously inside the click listener, and its boolean
					// decides which toast is posted and whether navigation happens.
					if (appController.becomeFan()) {

						handler.post(new Runnable() {

							@Override
							public void run() {
								Utils.showToastLong(context, R.string.si_common_fan_msg_thanks_for_becoming_fan);

								// This runs only when the handler executes the posted runnable,
								// which can be after the activity start below has been requested.
								Taldetor.getInstance().getPlayer().setFan(true);
							}
						});

						// The next screen's class is read from the shared bundle under
						// "taldetorActivityClass"; it runs only after a successful becomeFan,
						// right after the thanks toast is queued.
						@SuppressWarnings("unchecked")
						Class clazz = (Class) Taldetor.getInstance().getBundle().get("taldetorActivityClass");

						ActivityUtil.startActivity(clazz, true, context);

					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Utils.showToastLong(context, R.string.si_common_fan_msg_failed_becoming_fan);
							}
						});
					}
					
					// The positive sound plays after either outcome of becomeFan, because the
					// click itself went through.
					SinContext.getContext().getSoundMethods().soundClickPositive();
					
				} else {
					Utils.showToastShort(context, R.string.si_common_nonetwork_msg);
					SinContext.getContext().getSoundMethods().soundClickNegative();
				}
			}

		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SinContext.getContext().getSoundMethods().soundClickNegative();
				dialog.dismiss();
			}
		});

		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void showYouAFanDialog(final Context context, final Handler handler) {

		// Shows the stored fan count plus one, so fanUsers of 41 gives "42 Fans.".
		String message = (SinPreferenceManager.fanUsers + 1) + " Fans." ;

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setIcon(R.drawable.si_common_ico_fan_already)
			.setMessage(message).setTitle(R.string.si_common_fan_button_already_fan)
			.setPositiveButton(R.string.si_common_button_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				L.d("You are a Fan");
				SinContext.getContext().getSoundMethods().soundClickPositive();
			}
		});

		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The context must really be an Activity, because the positive button casts it to start the
	 * Wi-Fi settings intent.
	 */
	public static void showNoNetworkDialog(final Context context, final Handler handler) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.si_common_nonetwork_title).setMessage(R.string.si_common_nonetwork_msg)
				.setPositiveButton(R.string.si_common_nonetwork_button_open_settongs,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundClickPositive();

						((Activity) context).startActivity(new Intent("android.settings.WIFI_SETTINGS"));
					}
				}).setNegativeButton(R.string.si_common_button_close, new DialogInterface.OnClickListener() {

			// Close plays the positive sound rather than the negative one the other cancel buttons
			// use.
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SinContext.getContext().getSoundMethods().soundClickPositive();
			}
		});

		Dialog alertDialog = builder.create();
		alertDialog.show();
	}
}
