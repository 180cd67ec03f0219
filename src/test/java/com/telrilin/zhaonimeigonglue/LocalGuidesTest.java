/*
 * Covers guides kept on the device: the first start that unpacks the bundled guide, a guide's own
 * button images and background music, opening and deleting entries in "my guides", lists restored
 * after a restart, and upgrading a version 1 database. Guides are faked by writing their unpacked
 * folder straight under the guides directory, as a finished download would leave it.
 */
package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.bean.Telrilin;
import com.telrilin.zhaonimeigonglue.common.ConstantClass;
import com.telrilin.zhaonimeigonglue.common.Utils;
import com.telrilin.zhaonimeigonglue.database.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class LocalGuidesTest extends AppTestCase {
	/**
	 * The folder name is written out as "telrilin" here, so it must match TelrilinDirectoryName.
	 */
	static final String GUIDES = ConstantClass.AppDataPath + "/telrilin/";

	@Test
	public void firstStartUnpacksTheBundledGuide() throws Exception {
		// Built without launch() so the storage latch is still closed and the asset copy is held
		// back.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		// The progress dialog is up while the copy is held, proving MainActivity starts before the
		// unpacking ends.
		assertTrue(a.mProgressDialog.isShowing());
		// Releases the asset copy running off the main thread.
		Device.storage.countDown();
		waitFor(() -> !a.mProgressDialog.isShowing());

		assertTrue(new File(ConstantClass.DownloadingPath).isFile());
		assertTrue(new File(GUIDES + "telrilin_nimei/index.html").isFile());
		String css = new String(Files.readAllBytes(Paths.get(GUIDES + "telrilin_nimei/bodycss.css")));
		// A positive width shows the file was rewritten at the measured size rather than left as
		// packaged.
		assertTrue(css, css.contains("width: " + ZhaonimeiApp.mApp.mWebViewWidth + "px;") && ZhaonimeiApp.mApp.mWebViewWidth > 0);
		assertTrue(css, css.contains("height: " + ZhaonimeiApp.mApp.mWebViewHeight + "px;"));
		// The bundled guide carries nid -1 both in the adapter and in the database.
		assertEquals(-1, a.mMyTelrilinAdapter.getData().get(0).mNid);
		assertEquals(-1, DatabaseHelper.getInstance(a).getMyTelrilinData().get(0).mNid);
		assertEquals(ConstantClass.ZhaonimeiDefaultUrl, a.mWantOpenUrl);
	}

	/** A guide folder as a downloaded package leaves it. */
	static Telrilin guide(int nid, String name, String... extras) throws Exception {
		new File(GUIDES + name).mkdirs();
		Files.write(Paths.get(GUIDES + name + "/index.html"), "<html></html>".getBytes());
		for (String extra : extras) {
			// Every extra, even the .mp3, gets the bytes of a PNG from the app's own resources;
			// the player below is shadowed, so only the names matter.
			Files.copy(Paths.get("src/main/res/drawable/button1_selected.png"), Paths.get(GUIDES + name + "/" + extra), StandardCopyOption.REPLACE_EXISTING);
		}
		Telrilin gl = new Telrilin();
		gl.mNid = nid;
		gl.mTitle = name;
		// getTelrilinHtmlPath takes "name.zip" from this URL and looks for the folder "name"
		// written above.
		gl.mFileUrl = "public://" + name + ".zip";
		return gl;
	}

	@Test
	public void guideTabShowsTheGuidesOwnButtonAndMusic() throws Exception {
		MainActivity a = launch();
		Telrilin gl = guide(7, "music_guide", "button1_selected.png", "button1_unselected.png", "bg_music.mp3");
		// Registers a 60-second duration for the file's path so the shadowed player accepts it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse(GUIDES + "music_guide/bg_music.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		a.setTelrilin(gl);
		assertNotNull(a.mButton1Unselected);
		// The button shows the very bitmap loaded from the guide folder, not a resource drawable.
		assertSame(a.mButton1Unselected, ((BitmapDrawable) a.mTelrilinDetailButton.getDrawable()).getBitmap());
		assertTrue(a.mBgMusic.isPlaying());
		assertTrue(a.mBgMusic.isLooping());
		a.mBgMusicView.performClick();
		assertFalse(a.mBgMusic.isPlaying());
		a.mBgMusicView.performClick();
		assertTrue(a.mBgMusic.isPlaying());
	}

	@Test
	public void myGuidesOpenAndDelete() throws Exception {
		Telrilin s1 = guide(101, "zhaonimei_s1");
		// Seeded before launch, so "my guides" holds s1 at position 0 and the bundled guide after
		// it.
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).resetDataMyTelrilin(new ArrayList<>(Arrays.asList(s1)));
		MainActivity a = launch();
		a.mMyTelrilinButton.performClick();
		row(a, 0).performClick();
		assertEquals(View.VISIBLE, a.mTelrilinDetailLayout.getVisibility());
		assertEquals(Utils.getTelrilinHtmlPath(s1.mFileUrl), a.mCurTelrilinUrl);

		a.mMyTelrilinButton.performClick();
		a.mEditButton.performClick();
		// In edit mode only s1's row shows the delete icon; the bundled guide at row 1 has none.
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.right_icon).getVisibility());
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.right_icon).getVisibility());
		// The server list marks nid 101 as downloaded because "my guides" holds it.
		assertTrue(a.mServerTelrilinAdapter.getTelrilinByNid(101).mHasDownload);
		// Cancelling keeps both rows; confirming removes s1 and clears the server mark.
		answerDelete(a, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, a.mMyTelrilinAdapter.getCount());
		answerDelete(a, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, a.mMyTelrilinAdapter.getCount());
		assertEquals(-1, a.mMyTelrilinAdapter.getData().get(0).mNid);
		assertFalse(a.mServerTelrilinAdapter.getTelrilinByNid(101).mHasDownload);
	}

	private static View row(MainActivity a, int position) {
		// A null convertView makes the adapter build a fresh row each time.
		return a.mMyTelrilinAdapter.getView(position, null, a.mMyTelrilinListview);
	}

	private static void answerDelete(MainActivity a, int button) {
		// Always acts on row 0, which holds s1 until it is deleted.
		row(a, 0).findViewById(R.id.right_icon).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void listsAreKeptAcrossRestarts() {
		MainActivity a = launch();
		destroy();
		// The second activity is only created, so its lists come from what was stored, not from a
		// finished server answer.
		MainActivity b = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(titles(a.mServerTelrilinAdapter.getData()), titles(b.mServerTelrilinAdapter.getData()));
		assertEquals(titles(a.mMyTelrilinAdapter.getData()), titles(b.mMyTelrilinAdapter.getData()));
		assertEquals(titles(a.mAppRecommendListAdapter.getData()), titles(b.mAppRecommendListAdapter.getData()));
		// Three guides and four apps are what the stub server serves.
		assertEquals(3, b.mServerTelrilinAdapter.getCount());
		assertEquals(4, b.mAppRecommendListAdapter.getCount());
	}

	private static String titles(ArrayList<?> list) {
		StringBuilder s = new StringBuilder();
		for (Object o : list) {
			// Any element that is not a Telrilin is cast to RecommendApp.
			s.append(o instanceof Telrilin ? ((Telrilin) o).mTitle : ((RecommendApp) o).mTitle).append(',');
		}
		return s.toString();
	}

	@Test
	public void versionOneDatabaseGainsRecommendApp() {
		File path = RuntimeEnvironment.getApplication().getDatabasePath("ZhaonimeiTelrilin");
		path.getParentFile().mkdirs();
		DatabaseHelper dbh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// Builds a version 1 file by hand with the two guide tables and no recommend-app table.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
		dbh.createServerTelrilinTable(v1);
		dbh.createMyTelrilinTable(v1);
		v1.setVersion(1);
		v1.close();

		RecommendApp ra = new RecommendApp();
		ra.mTitle = "app";
		// Writing recommend apps only succeeds if opening the old file added that table.
		assertTrue(dbh.resetDataRecommendApp(new ArrayList<>(Arrays.asList(ra))));
		assertEquals("app", dbh.getRecommendAppData().get(0).mTitle);
	}
}
