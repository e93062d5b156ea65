package com.bravarix.LinuxInstall.CheckBoxs;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;

/**
 * A list row showing one ExtendedCheckBox. The check box itself takes no clicks, so a tap
 * reaches ServicesBoxList.onListItemClick, which calls toggleCheckBoxState.
 */
public class ExtendedCheckBoxListView extends LinearLayout {
	public final static String MSG_TAG = "LinuxInstaller -> " + ExtendedCheckBoxListView.class.getSimpleName();
	private CheckBox mCheckBox;
	private ExtendedCheckBox mItem;

	public ExtendedCheckBoxListView(Context context, ExtendedCheckBox checkBox) {
		super(context);
		mCheckBox = new CheckBox(context);
		mCheckBox.setFocusable(false);
		mCheckBox.setClickable(false);
		addView(mCheckBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setCheckBox(checkBox);
	}

	public void setCheckBox(ExtendedCheckBox checkBox) {
		mItem = checkBox;
		mCheckBox.setText(checkBox.getText());
		mCheckBox.setChecked(checkBox.getChecked());
	}

	/**
	 * Flips the check box and stores the new state of the service in ServicesBDD.
	 */
	public void toggleCheckBoxState() {
		boolean state = !mItem.getChecked();
		mItem.setChecked(state);
		mCheckBox.setChecked(state);

		ServicesBDD servicesBdd = new ServicesBDD(getContext());
		servicesBdd.open();
		ServicesSQL service = servicesBdd.getServiceWithName(mItem.getText());
		if (service == null) {
			servicesBdd.insertService(new ServicesSQL(mItem.getText(), "" + state));
		} else {
			service.setEnabled("" + state);
			servicesBdd.updateService(service.getId(), service);
		}
		servicesBdd.close();
		Log.d(MSG_TAG, "Service " + mItem.getText() + " enabled=" + state);
	}
}
