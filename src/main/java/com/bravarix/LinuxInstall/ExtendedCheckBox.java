package com.bravarix.LinuxInstall;

/**
 * Holds a text label and a checked flag for one list entry, ordered by comparing labels as
 * strings.
 */
public class ExtendedCheckBox implements Comparable<ExtendedCheckBox>{
	
	private String mText = "";
	private boolean mChecked;
	
	public ExtendedCheckBox(String text, boolean checked) {
		mText = text;
		mChecked = checked;
	}
	
	public void setChecked(boolean value) {
		mChecked = value;
	}
	public boolean getChecked() {
		return mChecked;
	}
	
	public String getText() {
		return mText;
	}
	public void setText(String text) {
		mText = text;
	}	
	
	/**
	 * A null own label throws IllegalArgumentException, and a null label on the other entry makes
	 * String.compareTo throw NullPointerException.
	 */
	public int compareTo(ExtendedCheckBox o) {
		if(this.mText != null)
			return this.mText.compareTo(o.getText()); 
		else 
			throw new IllegalArgumentException();
	}	

}
