/*
 * Asks for a name and an email in a non-cancelable dialog shown once the activity is created, and
 * finishes with the email as the only entry of an "accounts" string array. onCreate posts the
 * dialog through the main-thread Handler from a new thread. An email that fails isEmailValid shows
 * a toast and reopens the dialog a second later; the name field is never read.
 */
package com.taldetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetor.android.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountManagerActivity extends Activity{
	private final static String TAG = "AccountManagerActivity - ";
	
	public static String serverUrl = "http://app-service.example/android_apps_test/service.php";
	private Handler handler = new Handler();
	private String userName = "";
	/**
	 * Prefill for the email field; it fails isEmailValid because nothing precedes the @, so
	 * pressing OK on the untouched text reopens the dialog.
	 */
	private String email = "@gmail.com";
	private String message = "This application is using Taldetor\n technology to manage your \nprofile, achievements, friends, \nglobal leaderboard and more.. \n\nTo uniquely identify you from other\n users we ask you for an email.";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(){
			public void run(){
				handler.post(new Runnable() {
							public void run() {
								showCreateUserDialog();
							}
				});
			}
		}.start();
		
	}
	
	/**
	 * Ends the activity with RESULT_OK and an Intent whose "accounts" extra is a one-element array
	 * holding accountName.
	 */
	void publishAccount( String accountName){
		Intent intent = new Intent();
		String[] accounts = {accountName};
		intent.putExtra("accounts",accounts);
		setResult(RESULT_OK, intent);
		finish();
	}

	void showCreateUserDialog(){
		// Layout holding the description, a name field and an email field
		final LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView description = new TextView(this);
		description.setText(message);
		dialogLayout.addView(description);
		
		EditText userNameEditText = new EditText(this);
		userNameEditText.setText(userName);
		dialogLayout.addView(userNameEditText);
		
		final EditText emailEditText = new EditText(this);
		dialogLayout.addView(emailEditText);
		emailEditText.setText(email);

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Create profile Dialog")
		.setView(dialogLayout)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				String email = emailEditText.getText().toString().trim();
				boolean isEmailValid = isEmailValid(email); 
				
				if (!isEmailValid) 
				{   
					Utils.showToastShort(AccountManagerActivity.this, "User Name or Email is not valid. Please try again.");
					// The rebuilt dialog starts again from the userName and email fields, which
					// are never updated, so whatever was typed is lost.
					handler.postDelayed(new Runnable() {
						public void run() {
							L.d("CreateProfile name is empty start again");
							showCreateUserDialog();
						
						}
					}, 1000);
				}
				else{
					publishAccount(email);
				}
			}
		})
		.setCancelable(false)
		.create();
		dialog.show(); 
	}
	
	
    public static boolean isEmailValid(String email) 
    {
        boolean isValid = false;

        if(email == null){
        	isValid = false;
        }else{
        	String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        	
        	Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        	Matcher matcher = pattern.matcher(email);
        	
        	if (matcher.matches()) {
        		isValid = true;
        	}
        }
        return isValid;
    }
}
