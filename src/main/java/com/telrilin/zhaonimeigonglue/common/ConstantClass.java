/*
 * Holds app-wide constants: storage paths built on the external storage root, content types, local
 * and server URLs, and JSON query bodies.
 */
package com.telrilin.zhaonimeigonglue.common;

import android.os.Environment;

public class ConstantClass {
	/**
	 * Evaluated once when the class initializes, so every derived path uses the storage root found
	 * at that moment.
	 */
	public static final String SdcardAbsPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String AppDataPath = SdcardAbsPath + "/ZhaonimeiTelrilin";

	/**
	 * TelrilinDirectoryName is declared further down but is a compile-time constant, so it is
	 * inlined here. If it stopped being a literal constant, this path would contain "null".
	 */
	public static final String DownloadingPath = AppDataPath + "/" + ConstantClass.TelrilinDirectoryName + "/downloading.png";

	public static final String XmlContentType = "application/xml";

	public static final String JsonContentType = "application/json";

	public static final String BlankUrl = "file:///android_asset/blank.html";
	public static final String ZhaonimeiDefaultUrl = "file://" + ConstantClass.AppDataPath
			+ "/" + ConstantClass.TelrilinDirectoryName + "/" + "telrilin_nimei" + "/index.html";

	public static final String ZhaonimeiTelrilinName = "找你妹攻略";
	public static final String ZhaonimeiTelrilinPath = "telrilin_nimei.zip";


	public static final String CLEAR_LIST = "clear list";

	public static final String ServerInfoUrl = "http://appserver.example:8000/s/?q=client/taxonomy_term/selectNodes.json";
	public static final String ServerFilePrefix = "public://";
	public static final String ServerFileDefaultUrl = "http://appserver.example:8000/s/sites/default/files/";
	public static final String ServerImageDefaultUrl = "http://appserver.example:8000/s/sites/default/files/styles/large/public/";

	/**
	 * JSON text with a tid of 1 or 2 and pager set to false; the escaped quotes make the string
	 * valid JSON as written.
	 */
	public static final String TelrilinId = "{\"tid\":\"1\",\"pager\":false}";
	public static final String RecommendAppId = "{\"tid\":\"2\",\"pager\":false}";
	public static final String TelrilinDirectoryName = "telrilin";
	public static final String RecommendAppDirectoryName = "recommendApp";
}
