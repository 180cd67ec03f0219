/*
 * Plain data holder for one Telrilin list entry; mDownloading starts at -1.
 */
package com.telrilin.zhaonimeigonglue.bean;

public class Telrilin {
	public int mNid;
	public String mTitle;
	public String mFileUrl;
	public boolean mHasDownload;
	public int mDownloading=-1;
	public long mTimestamp;
	public boolean mIsNew;
	public boolean mIsHot;
}
