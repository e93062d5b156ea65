/*
 * Holds the label and checked flag for one checkbox row, with setters for both. Rows sort by their
 * label in ascending string order.
 */
package com.bravarix.LinuxInstall.CheckBoxs;

public class ExtendedCheckBox implements Comparable<ExtendedCheckBox> {
    private String mText = "";
    private boolean mChecked;

    public ExtendedCheckBox(String text, boolean state) {
        mText = text;
        mChecked = state;
    }

    public void setChecked(boolean state) {
        mChecked = state;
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
     * Uses String.compareTo, so ordering is case-sensitive by character value. A null label on
     * this side throws IllegalArgumentException, and a null label on the other side makes
     * String.compareTo throw NullPointerException.
     */
    public int compareTo(ExtendedCheckBox other) {
        if (this.mText != null)
            return this.mText.compareTo(other.getText()); 
            //ascending order
        else
            throw new IllegalArgumentException();
    }
}
