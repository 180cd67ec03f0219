/*
 * Exercises the recommended apps served by the stub server: list rows with summary, star rating
 * and fetched icon; the ad slots pushed into the web page as javascript calls; the page's bridge
 * calls that open the panel or download an app; and app downloads shown as notifications that end
 * in an install intent or a failure. Cached icons are deleted where a test needs them fetched
 * again.
 */
package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.common.ConstantClass;
import com.telrilin.zhaonimeigonglue.common.Utils;
import com.telrilin.zhaonimeigonglue.view.RatingView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class RecommendAppsTest extends AppTestCase {
	/**
	 * The folder name is written out as "recommendApp", so it must match
	 * RecommendAppDirectoryName.
	 */
	static final String APPS = ConstantClass.AppDataPath + "/recommendApp/";

	private static View row(MainActivity a, int position) {
		return a.mAppRecommendListAdapter.getView(position, null, a.mAppRecommendListview);
	}

	/**
	 * Removing the cached icons forces the app to fetch them from the server again.
	 */
	private static void deleteImages() {
		for (String name : new String[] { "app_one.png", "app_two.png", "app_three.png", "app_four.png" }) {
			new File(APPS + name).delete();
		}
	}

	@Test
	public void appsAreListedWithSummaryStarsAndFetchedImages() throws Exception {
		deleteImages();
		MainActivity a = launch();
		assertEquals(4, a.mAppRecommendListAdapter.getCount());
		View row = row(a, 0);
		assertEquals("连连看大师", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("经典连连看，三百关等你挑战", ((TextView) row.findViewById(R.id.summary)).getText().toString());
		Field rating = RatingView.class.getDeclaredField("mRating");
		rating.setAccessible(true);
		// The rating is private, so it is read by reflection; the stub gives this app 4.
		assertEquals(4, rating.getInt(row.findViewById(R.id.rating)));
		assertTrue(Utils.isGoodImage(new File(APPS + "app_one.png")));
		// The icon shown is the fetched image, 40 px wide, not the placeholder.
		assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
	}

	private static String ad(int slot, RecommendApp ra, String image) {
		// For slot 1, title "T", nid 201 and image "/a/b.png" this gives
		// javascript:updateAd("ad1_text", "<center>T<\/center>", "ad1_image", "\/a\/b.png",
		// "ad1_nid", "201"), with every slash escaped.
		return "javascript:updateAd(\"ad" + slot + "_text\", \"<center>" + ra.mTitle + "<\\/center>\", \"ad" + slot
				+ "_image\", \"" + image.replace("/", "\\/") + "\", \"ad" + slot + "_nid\", \"" + ra.mNid + "\")";
	}

	@Test
	public void adsGoIntoThePageAndArrivingImagesUpdateTheirSlots() {
		// The first launch fills the database, so the second activity below has apps; the icons
		// are deleted in between so they must arrive after the page.
		launch();
		deleteImages();
		// Only created, so the page's finish callback below is the first to push ads.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		final ArrayList<String> loaded = new ArrayList<String>();
		final WebViewClient app = shadowOf(a.mWebView).getWebViewClient();
		// Wraps the app's client to record each URL that reaches onPageFinished, including the
		// javascript calls, before passing it on.
		a.mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loaded.add(url);
				app.onPageFinished(view, url);
			}
		});
		shadowOf(a.mWebView).performSuccessfulPageLoadClientCallbacks();
		settle();
		ArrayList<RecommendApp> ras = a.mAppRecommendListAdapter.getData();
		// Three pushes are followed by three slot updates once the icons arrive.
		assertEquals(6, loaded.size());
		for (int i = 0; i < 3; i++) {
			// pushed with the placeholder, or with the image where it came first; then its slot updates
			String pushed = loaded.get(i), image = ad(i + 1, ras.get(i), Utils.getRecommendAppImageLocalPath(ras.get(i)));
			assertTrue(pushed, pushed.equals(image) || pushed.equals(ad(i + 1, ras.get(i), ConstantClass.DownloadingPath)));
			assertTrue(loaded.subList(3, 6).contains(image));
		}

		// the page loads again and the host reports it finished: the next three apps go in
		loaded.clear();
		a.mWebView.loadUrl(a.mWantOpenUrl);
		settle();
		// Entry 0 is the page itself; the next window continues from app 3 and wraps, so with four
		// apps the slots get apps 3, 0 and 1.
		assertEquals(ad(1, ras.get(3), Utils.getRecommendAppImageLocalPath(ras.get(3))), loaded.get(1));
		assertEquals(ad(2, ras.get(0), Utils.getRecommendAppImageLocalPath(ras.get(0))), loaded.get(2));
		assertEquals(ad(3, ras.get(1), Utils.getRecommendAppImageLocalPath(ras.get(1))), loaded.get(3));
	}

	@Test
	public void pageBridgeShowsThePanelAndDownloadsAnApp() {
		MainActivity a = launch();
		// Calls the bridge as the page would, then waits for the panel to show on the main thread.
		a.mJsInterface.callJavaToShowAppRecommend();
		waitFor(() -> a.mAppRecommendLayout.getVisibility() == View.VISIBLE);
		a.mCloseLayoutView.performClick();
		assertEquals(View.GONE, a.mAppRecommendLayout.getVisibility());

		// The page passes the nid as a string; 202 is the second app.
		a.mJsInterface.callJavaToDownloadApps("202");
		settle();
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("file://" + APPS + "app_two.apk", install.getDataString());
		// The saved file matches the stub's copy byte count, so the whole file was written.
		assertEquals(new File("stubs/data/files/app_two.apk").length(), new File(APPS + "app_two.apk").length());
	}

	@Test
	public void downloadButtonFetchesTheAppUnderANotificationThenInstalls() {
		MainActivity a = launch();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		View download = row(a, 0).findViewById(R.id.download_button);
		download.performClick();
		// The notification id is the app's nid, and it stays ongoing while the download runs.
		assertTrue((notifications.getNotification(201).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// A second click during the download only shows a "downloading" toast and starts nothing
		// new.
		download.performClick();
		assertEquals("正在下载中", ShadowToast.getTextOfLatestToast());
		settle();

		// The progress notification is removed once the file is saved.
		assertNull(notifications.getNotification(201));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + APPS + "app_one.apk", install.getDataString());
		assertEquals(new File("stubs/data/files/app_one.apk").length(), new File(APPS + "app_one.apk").length());
	}

	@Test
	public void appTheServerLacksEndsInAFailureNotification() {
		MainActivity a = launch();
		row(a, 2).findViewById(R.id.download_button).performClick();
		settle();
		Notification failed = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(203);
		// Nid 203 is missing on the stub server; the failure notification reads "download failed"
		// and is no longer ongoing.
		assertEquals("下载失败！", shadowOf(failed).getContentText());
		assertEquals(0, failed.flags & Notification.FLAG_ONGOING_EVENT);
		// No install is started for a failed download.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void rowsShownBeforeAListRefreshStillDownload() {
		MainActivity a = launch();
		// Both rows are built before the list is emptied, so their buttons refer to apps no longer
		// in the adapter.
		View one = row(a, 0).findViewById(R.id.download_button), missing = row(a, 2).findViewById(R.id.download_button);
		a.mAppRecommendListAdapter.setData(new ArrayList<RecommendApp>());
		one.performClick();
		missing.performClick();
		settle();
		// The first row still downloads and installs, and the missing app still fails with its own
		// notification.
		assertEquals("file://" + APPS + "app_one.apk", shadowOf(a).getNextStartedActivity().getDataString());
		Notification failed = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(203);
		assertEquals("下载失败！", shadowOf(failed).getContentText());
	}
}
