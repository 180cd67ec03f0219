/*
 * Plain data holder for one recommended app; mDownloading starts at -1.
 */
package com.telrilin.zhaonimeigonglue.bean;

public class RecommendApp {
	public int mNid;
	public String mSummary;
	public int mRating;
	public String mTitle;
	public String mFileUrl;
	public String mImageUrl;
	public int mDownloading=-1;
	public long mTimestamp;
}
