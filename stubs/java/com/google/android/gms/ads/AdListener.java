// Stand-in for the Google Mobile Ads SDK: shows and loads nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
