/*
 * Shows a dialog of three radio choices and hands the pick back to the activity that started it
 * for a result. OK puts the chosen name under the extra "Activity" and finishes with RESULT_OK.
 * Cancel finishes with no result set, so the caller sees RESULT_CANCELED.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;

public class ChooseActivity extends Activity {

	public static final String RootPWDDialog_RESULT_FROM_DIALOG = "RootPWDDialog";
	public static final String VNCPWDDialog_RESULT_FROM_DIALOG = "VNCPWDDialog";
	
	private RadioButton InstallerActivity;
	private RadioButton ServicesActivity;
	private RadioButton CreateIconsActivity;
	private Button OkBtn;
	private Button cancelBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.chooseactivitydialog); 

		InstallerActivity = (RadioButton) findViewById(R.id.InstallerActivity);
		ServicesActivity = (RadioButton) findViewById(R.id.ServicesActivity);
		CreateIconsActivity = (RadioButton) findViewById(R.id.CreateIconsActivity);

		OkBtn = (Button) findViewById(R.id.Ok);
		OkBtn.setText(getString(R.string.Ok));
		OkBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				returnChosenActivity();
			}
		});

		cancelBtn = (Button) findViewById(R.id.Cancel);
		cancelBtn.setText(getString(R.string.Cancel));
		cancelBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				cancelDialog();
			}
		});
		
		// Blurs whatever lies behind this dialog-styled window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

	}// End onCreate()

	
	/**
	 * @brief    Return the chosen activity to the caller
	 */		
	private void returnChosenActivity() {
		
		// The checks run in layout order, so if several buttons report checked the first one wins.
		// If none is checked, the intent carries no "Activity" extra but is still returned as
		// RESULT_OK.
		Intent resultIntent = new Intent(this, ChooseActivity.class);
		
		if (InstallerActivity.isChecked()) {
			resultIntent.putExtra("Activity", "InstallerActivity");
		} else if (ServicesActivity.isChecked()) {
			resultIntent.putExtra("Activity", "ServicesActivity");
		} else if (CreateIconsActivity.isChecked()) {
			resultIntent.putExtra("Activity", "CreateIconsActivity");				
		} 

		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Finishing without setResult leaves the result code at RESULT_CANCELED for the caller.
	 */
	private void cancelDialog() {
		finish();
	}

}
