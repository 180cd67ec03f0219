/*
 * Forwards two calls to a settable listener: one unchanged, the other after parsing its string
 * argument as an int id; both do nothing without a listener or string.
 */
package com.telrilin.zhaonimeigonglue;

public class JsInterface {
	
	public interface ClientClickListener {
		public void showAppRecommend();
		public void downloadApps(int id);
	}

	private ClientClickListener mListener;
	
	public void setClientClickListener(ClientClickListener listener) {
		mListener = listener;
	}

	public void callJavaToShowAppRecommend() {
		if (mListener != null) {
			mListener.showAppRecommend();
		}
	}
	
	public void callJavaToDownloadApps(String value) {
		if (mListener != null) {
			if (value != null) {
				mListener.downloadApps(Integer.valueOf(value));
			}
		}
	}
}
