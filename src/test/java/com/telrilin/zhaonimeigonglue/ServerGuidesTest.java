/*
 * Covers the server guide list against the stub server: its rows with hot, new and downloaded
 * marks, an error answer emptying the list, a download that unzips, sizes the CSS and joins "my
 * guides", a failed download that can be retried, a list refresh during downloads, and an archive
 * with an entry pointing above the guides folder. Guides are matched by nid throughout: 101, 102
 * and 103 are the stub's three.
 */
package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telrilin.zhaonimeigonglue.bean.Telrilin;
import com.telrilin.zhaonimeigonglue.common.AsyncTaskManager;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager;
import com.telrilin.zhaonimeigonglue.common.ConstantClass;
import com.telrilin.zhaonimeigonglue.common.Utils;
import com.telrilin.zhaonimeigonglue.database.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerGuidesTest extends AppTestCase {

	private static View row(MainActivity a, int position) {
		return a.mServerTelrilinAdapter.getView(position, null, a.mServerTelrilinListview);
	}

	private static int icon(View row, int id) {
		// Gives the resource id the row's image was created from.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void serverGuidesAreListedWithTheirMarks() throws Exception {
		Telrilin s1 = LocalGuidesTest.guide(101, "zhaonimei_s1");
		// Seeding "my guides" with nid 101 makes the first server row show the downloaded mark.
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).resetDataMyTelrilin(new ArrayList<>(Arrays.asList(s1)));
		MainActivity a = launch();
		assertEquals(3, a.mServerTelrilinAdapter.getCount());
		View hot = row(a, 0), fresh = row(a, 1), plain = row(a, 2);
		assertEquals("找你妹第一季攻略", ((TextView) hot.findViewById(R.id.title)).getText().toString());
		assertEquals(R.drawable.hot_icon, icon(hot, R.id.left_top_icon));
		assertEquals(R.drawable.new_icon, icon(fresh, R.id.left_top_icon));
		// A row with neither mark holds a BitmapDrawable without a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) plain.findViewById(R.id.left_top_icon)).getDrawable()).getBitmap());
		assertEquals(R.drawable.downloaded, icon(hot, R.id.right_icon));
		assertEquals(View.VISIBLE, hot.findViewById(R.id.right_icon).getVisibility());
		// Guides not downloaded hide the right icon.
		assertEquals(View.GONE, fresh.findViewById(R.id.right_icon).getVisibility());
	}

	@Test
	public void answerOtherThan200ClearsTheList() throws Exception {
		Telrilin kept = LocalGuidesTest.guide(9, "kept");
		// A stored server list that must not survive a failed answer.
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).resetDataServerTelrilin(new ArrayList<>(Arrays.asList(kept)));
		nodeServer.stop(0);
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		down.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		try {
			MainActivity a = launch();
			// A non-200 answer empties the list rather than keeping the stored copy.
			assertEquals(0, a.mServerTelrilinAdapter.getCount());
		} finally {
			down.stop(0);
			// Restarts the stub for later tests in the same JVM.
			nodeServer = startNodeServer();
		}
	}

	@Test
	public void downloadUnzipsSizesAndAddsToMyGuides() throws Exception {
		MainActivity a = launch();
		Telrilin s2 = a.mServerTelrilinAdapter.getTelrilinByNid(102);
		row(a, 1).performClick();
		// The first click starts the download at 0%.
		assertEquals("0%", ((TextView) row(a, 1).findViewById(R.id.progress_text)).getText().toString());
		row(a, 1).performClick();
		// The second click adds no second download behavior.
		assertEquals(1, BehaviorManager.getInstance().findBehaviorsByType(1000).size());
		settle();

		assertTrue(s2.mHasDownload);
		assertEquals(R.drawable.downloaded, icon(row(a, 1), R.id.right_icon));
		String css = new String(Files.readAllBytes(Paths.get(ConstantClass.AppDataPath + "/telrilin/zhaonimei_s2/bodycss.css")));
		assertTrue(css, css.contains("width: " + ZhaonimeiApp.mApp.mWebViewWidth + "px;"));
		// The same object is appended after the bundled guide at position 0.
		assertSame(s2, a.mMyTelrilinAdapter.getData().get(1));
		// Once downloaded, a click opens the guide instead of downloading again.
		row(a, 1).performClick();
		assertEquals(View.VISIBLE, a.mTelrilinDetailLayout.getVisibility());
		assertEquals(Utils.getTelrilinHtmlPath(s2.mFileUrl), a.mCurTelrilinUrl);
	}

	@Test
	public void guideTheServerLacksFailsAndCanBeTriedAgain() {
		MainActivity a = launch();
		Telrilin hidden = a.mServerTelrilinAdapter.getTelrilinByNid(103);
		row(a, 2).performClick();
		settle();
		// After the failure progress is back to -1 and "my guides" still holds only the bundled
		// guide.
		assertEquals(-1, hidden.mDownloading);
		assertFalse(hidden.mHasDownload);
		assertEquals(1, a.mMyTelrilinAdapter.getCount());
		row(a, 2).performClick();
		// A new click starts the download again from 0.
		assertEquals(0, hidden.mDownloading);
	}

	@Test
	public void listRefreshedDuringDownloadsStillEndsThem() {
		MainActivity a = launch();
		row(a, 1).performClick();
		row(a, 2).performClick();
		// The list is emptied while both downloads are still running.
		a.mServerTelrilinAdapter.setData(new ArrayList<Telrilin>());
		settle();
		// The download of 102 still finishes into "my guides", and 103 still fails, leaving two
		// entries.
		assertEquals(2, a.mMyTelrilinAdapter.getCount());
		assertEquals(102, a.mMyTelrilinAdapter.getData().get(1).mNid);
	}

	@Test
	public void zipEntryOutsideTheGuidesFolderFailsAndWritesNothing() throws Exception {
		File zip = new File(Files.createTempDirectory("zip").toFile(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// One entry unpacks inside a folder of its own and the other names a file one level above
		// the target folder.
		for (String name : new String[] { "evil/index.html", "../evil_escaped.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write("x".getBytes());
		}
		out.close();

		// Runs the download on a file URI, so no server is involved; it must end in exactly one
		// failure.
		assertEquals(1, execute(AsyncTaskManager.TYPE_DOWNLOAD_TELRILIN, zip.toURI().toString()).failed);
		assertTrue(new File(ConstantClass.AppDataPath + "/telrilin/evil.zip").exists());
		// Neither entry may be written, the one outside the folder nor the one inside it, while
		// the downloaded archive stays.
		assertFalse(new File(ConstantClass.AppDataPath + "/evil_escaped.txt").exists());
		assertFalse(new File(ConstantClass.AppDataPath + "/telrilin/evil").exists());
	}
}
