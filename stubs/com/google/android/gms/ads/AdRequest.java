// Stand-in for Google's ad request: it carries nothing, as no ad is ever loaded here.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
