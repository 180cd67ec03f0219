/*
 * Helpers for the app's files on external storage: creating its two data folders, copying bundled
 * assets out, unpacking zip packages and writing a guide's body CSS at the web view's size. The
 * local path builders join AppDataPath, a folder and the last segment of a URL, so a guide's URL,
 * its downloaded zip and its unpacked index.html line up by file name. Server URLs are made by
 * swapping a prefix, and two Android lookups check an image header and read the status bar height.
 */
package com.telrilin.zhaonimeigonglue.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.telrilin.zhaonimeigonglue.ZhaonimeiApp;
import com.telrilin.zhaonimeigonglue.bean.RecommendApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Utils {

	public static void checkSdCardAndFolder() {
		// Nothing is created when storage is not mounted; mkdirs on an existing folder just
		// returns false, so calling this again is harmless.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			new File(ConstantClass.AppDataPath + "/" + ConstantClass.TelrilinDirectoryName).mkdirs();
			new File(ConstantClass.AppDataPath + "/" + ConstantClass.RecommendAppDirectoryName).mkdirs();
		}
	}

	public static boolean copyAssetsToSdcard(Context context, String asset, String destPath) {
		try {
			// copy closes both streams, so the caller keeps no handle to either.
			copy(context.getAssets().open(asset), new FileOutputStream(destPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void upZipFile(File zipFile, String folder) throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Each entry name is resolved against folder, so an entry "a/index.html" lands in
				// folder/a/index.html.
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made first because a zip may list a file before its
					// directory entry, or none at all.
					file.getParentFile().mkdirs();
					copy(zf.getInputStream(entry), new FileOutputStream(file));
				}
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams even when a read
	 * or write throws.
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] bytes = new byte[1024];
			int len = -1;
			while ((len = is.read(bytes)) != -1) {
				os.write(bytes, 0, len);
			}
		} finally {
			is.close();
			os.close();
		}
	}

	/**
	 * Gives the body the web view's size in CSS px; while MainActivity has not worked it out yet
	 * the file stays as packaged.
	 */
	public static void modifyBodyCss(String cssPath) throws IOException {
		int width = ZhaonimeiApp.mApp.mWebViewWidth;
		int height = ZhaonimeiApp.mApp.mWebViewHeight;
		// Width or height still at zero or below means the size is unknown, so the file is left
		// untouched.
		if (width > 0 && height > 0) {
			FileOutputStream fos = new FileOutputStream(cssPath);
			// For a 360 by 592 view this writes "body {\n\twidth: 360px;\n\theight: 592px;\n}\n",
			// replacing the whole file.
			fos.write(("body {\n\twidth: " + width + "px;\n\theight: " + height + "px;\n}\n").getBytes());
			fos.close();
		}
	}

	private static String getFileName(String url) {
		// With no slash, lastIndexOf gives -1 and the whole string is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	public static String getTelrilinHtmlPath(String fileUrl) {
		String name = getFileName(fileUrl);
		return "file://" + ConstantClass.AppDataPath + "/" + ConstantClass.TelrilinDirectoryName + "/"
				+ name.substring(0, name.lastIndexOf(".")) + "/index.html";
	}

	public static String getTelrilinLocalPath(String url) {
		return ConstantClass.AppDataPath + "/" + ConstantClass.TelrilinDirectoryName + "/" + getFileName(url);
	}

	public static String getFileServerPath(String uri) {
		// Every occurrence of the prefix is replaced, not only a leading one.
		return uri.replace(ConstantClass.ServerFilePrefix, ConstantClass.ServerFileDefaultUrl);
	}

	public static String getImageServerPath(String uri) {
		return uri.replace(ConstantClass.ServerFilePrefix, ConstantClass.ServerImageDefaultUrl);
	}

	public static String getRecommendAppImageLocalPath(RecommendApp ra) {
		return ConstantClass.AppDataPath + "/" + ConstantClass.RecommendAppDirectoryName + "/" + getFileName(ra.mImageUrl);
	}

	public static String getRecommendAppLocalPath(RecommendApp ra) {
		return ConstantClass.AppDataPath + "/" + ConstantClass.RecommendAppDirectoryName + "/" + getFileName(ra.mFileUrl);
	}

	public static boolean isGoodImage(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	public static int getStatusHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// A zero id means the platform has no such dimen, and 0 is returned as the height.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
