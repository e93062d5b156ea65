/*
 * A configurable input dialog started for a result. The launching intent's extras set the title,
 * the button label, an optional second prompt and field (title2), and whether the WaitForProcess
 * and StartInxTerm checkboxes are shown. Pressing the button returns the fields, the checkbox
 * states and the passed-through exitAfter flag with RESULT_OK. Cancel finishes with no result,
 * which the caller receives as RESULT_CANCELED.
 */
package com.bravarix.LinuxInstall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class InputDialog extends Activity {

	public static final String RootPWDDialog_RESULT_FROM_DIALOG = "RootPWDDialog";
	public static final String VNCPWDDialog_RESULT_FROM_DIALOG = "VNCPWDDialog";

	static final String MSG_TAG = "LinuxInstaller -> " + InputDialog.class.getSimpleName();
	
	private TextView title;
	private TextView title2;
	private Button Btn;
	private EditText inputStr;
	private EditText inputStr2;
	private CheckBox WaitForProcess;
	private CheckBox StartInxTerm;
	private Button cancelBtn;
	
	public String defaultStr;
	public static String titleStr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.inputdialog); 
		
		title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));
		
		title2 = (TextView) findViewById(R.id.title2);
		
		WaitForProcess = (CheckBox) findViewById(R.id.WaitForProcess);
		// getExtras() must be non-null here. A missing flag reads as false and leaves the
		// checkbox's visibility as the layout sets it.
		if (getIntent().getExtras().getBoolean("WaitForProcess")) {
			WaitForProcess.setVisibility(View.VISIBLE);
		} 
		
		StartInxTerm = (CheckBox) findViewById(R.id.StartInxTerm);
		if (getIntent().getExtras().getBoolean("StartInxTerm")) {
			StartInxTerm.setVisibility(View.VISIBLE);
		} 		
		
		
		inputStr = (EditText) findViewById(R.id.inputStr);
		inputStr2 = (EditText) findViewById(R.id.inputStr2);
		
		inputStr.setText(defaultStr);

		// The second prompt and field appear only when title2 is supplied.
		if (getIntent().getExtras().getString("title2") != null) {
			title2.setText(getIntent().getStringExtra("title2"));	
			title2.setVisibility(View.VISIBLE);
			inputStr2.setVisibility(View.VISIBLE);
		}
		
		Btn = (Button) findViewById(R.id.Btn);
		Btn.setText(getIntent().getStringExtra("Btn"));
		Btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				returnInput();
			}
		});

		cancelBtn = (Button) findViewById(R.id.Cancel);
		cancelBtn.setText(getString(R.string.Cancel));
		cancelBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				cancelDialog();
			}
		});
		
		// Looks up the same field again and empties it, so the dialog opens blank whatever
		// defaultStr held.
		inputStr = (EditText) findViewById(R.id.inputStr);
		inputStr.setText("");	
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

	}// End onCreate()

	
	/**
	 * @brief    Return the entered values to the caller
	 */		
	private void returnInput() {
		Intent resultIntent = new Intent(this, InputDialog.class);

		// The first field goes out under three keys with the same text: RootPWDDialog,
		// VNCPWDDialog and input.
		resultIntent.putExtra(RootPWDDialog_RESULT_FROM_DIALOG, inputStr.getText().toString());
		resultIntent.putExtra(VNCPWDDialog_RESULT_FROM_DIALOG, inputStr.getText().toString());
		resultIntent.putExtra("input", inputStr.getText().toString());
		resultIntent.putExtra("input2", inputStr2.getText().toString());
		resultIntent.putExtra("exitAfter", getIntent().getExtras().getBoolean("exitAfter"));
		// Checkbox states are returned even when the box stayed hidden.
		resultIntent.putExtra("WaitForProcess", WaitForProcess.isChecked());
		resultIntent.putExtra("StartInxTerm", StartInxTerm.isChecked());
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	private void cancelDialog() {
		finish();
	}

}
