/*
 * Sets up process-wide state when the application starts. It publishes itself in the static mApp
 * and checks storage. On a first install, or when the version code is higher than the saved one, a
 * background thread copies bundled assets to external storage and unpacks the Telrilin archive.
 * mIsInit stays true while that thread runs, so other code can poll it. The two star bitmaps are
 * decoded on the calling thread and kept in public fields for reuse.
 */
package com.telrilin.zhaonimeigonglue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.telrilin.zhaonimeigonglue.common.ConstantClass;
import com.telrilin.zhaonimeigonglue.common.Logs;
import com.telrilin.zhaonimeigonglue.common.Utils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class ZhaonimeiApp extends Application {
	public static ZhaonimeiApp mApp;
	public int mWebViewWidth;
	public int mWebViewHeight;
	public boolean mIsInit=false;
	public Bitmap mStar;
	public Bitmap mStarGray;
	@Override
	public void onCreate() {
		super.onCreate();
		
		mApp = this;
		
		Utils.checkSdCardAndFolder();
		
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as -1, so on a fresh install any version code of 0 or more starts
		// the copy.
		int oldVersionCode = preference.getInt("version_code", -1);
		final int newVersionCode = getCurVersionCode();
		Logs.e("kke", "oldVersionCode = " + oldVersionCode);
		Logs.e("kke", "newVersionCode = " + newVersionCode);
		
		// First run after install or upgrade: copy bundled assets to the sd card
		if (oldVersionCode < newVersionCode) {
			Logs.e("kke", "copy file thread create");
			// Set before the thread starts, so a check made right after onCreate already sees
			// true.
			mIsInit = true;
			new Thread(){
				@Override
				public void run() {
					super.run();
					
					String src = "downloading.png";
					String dest = ConstantClass.DownloadingPath;
					Utils.copyAssetsToSdcard(ZhaonimeiApp.this, src, dest);
					
					src = ConstantClass.ZhaonimeiTelrilinPath;
					dest = Utils.getTelrilinLocalPath(ConstantClass.ZhaonimeiTelrilinPath);
					boolean ret = Utils.copyAssetsToSdcard(ZhaonimeiApp.this, src, dest);
					if (ret) {
						src = Utils.getTelrilinLocalPath(ConstantClass.ZhaonimeiTelrilinPath);
						dest = ConstantClass.AppDataPath + "/" + ConstantClass.TelrilinDirectoryName + "/";
						File file = new File(src);
						try {
							Utils.upZipFile(file, dest);
							// The stylesheet path is the archive path cut at its last dot plus
							// /bodycss.css; for example, x/guide.zip gives x/guide/bodycss.css.
							Utils.modifyBodyCss(src.substring(0, src.lastIndexOf("."))+"/bodycss.css");

							// Saved only once the archive is unpacked, so a failed unpack is retried
							// at the next start.
							Editor edit = PreferenceManager.getDefaultSharedPreferences(ZhaonimeiApp.this).edit();
							edit.putInt("version_code", newVersionCode);
							edit.commit();
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Ends the start's wait even when the copy failed; it is retried at the next start.
					mIsInit = false;
				}
			}.start();
		}
		
		// These are decoded on the thread running onCreate while the copy thread may still be
		// working, so both are set by the time onCreate returns.
		mStar = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		mStarGray = BitmapFactory.decodeResource(getResources(), R.drawable.star_gray);
	}
	
	private int getCurVersionCode() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns 0 when the package lookup fails, which still exceeds the -1 default on a first
		// run.
		return packageInfo != null ? packageInfo.versionCode : 0;
	}

}
