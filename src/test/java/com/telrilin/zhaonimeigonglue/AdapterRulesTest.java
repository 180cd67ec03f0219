/*
 * Checks how the list adapters carry state across a data refresh, using plain beans and no running
 * activity. The guide case links a server adapter to a "my guides" adapter and checks which marks
 * a fresh server list keeps or gains. The app case checks that refreshed apps keep download
 * progress and that getRAs hands out fixed-size windows that wrap round the list.
 */
package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.*;

import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.bean.Telrilin;
import com.telrilin.zhaonimeigonglue.view.AppRecommendListAdapter;
import com.telrilin.zhaonimeigonglue.view.MyTelrilinListAdapter;
import com.telrilin.zhaonimeigonglue.view.ServerTelrilinListAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdapterRulesTest extends AppTestCase {

	private static Telrilin guide(int nid) {
		Telrilin gl = new Telrilin();
		gl.mNid = nid;
		return gl;
	}

	/**
	 * Nids run from 0 to count - 1, so list positions and nids match.
	 */
	private static ArrayList<RecommendApp> apps(int count) {
		ArrayList<RecommendApp> list = new ArrayList<RecommendApp>();
		for (int nid = 0; nid < count; nid++) {
			RecommendApp ra = new RecommendApp();
			ra.mNid = nid;
			list.add(ra);
		}
		return list;
	}

	@Test
	public void serverRefreshKeepsProgressAndDownloadedMarks() {
		MyTelrilinListAdapter mine = new MyTelrilinListAdapter(RuntimeEnvironment.getApplication());
		mine.addTelrilin(guide(3));
		ServerTelrilinListAdapter server = new ServerTelrilinListAdapter(RuntimeEnvironment.getApplication());
		server.setMyTelrilinAdapter(mine);
		ArrayList<Telrilin> old = new ArrayList<Telrilin>();
		old.add(guide(1));
		old.add(guide(2));
		// Progress 40 on nid 1 and a downloaded mark on nid 2 must survive the refresh below.
		old.get(0).mDownloading = 40;
		old.get(1).mHasDownload = true;
		server.setData(old);

		ArrayList<Telrilin> fresh = new ArrayList<Telrilin>();
		for (int nid = 1; nid <= 4; nid++) {
			fresh.add(guide(nid));
		}
		server.setData(fresh);
		assertEquals(40, server.getTelrilinByNid(1).mDownloading);
		assertTrue(server.getTelrilinByNid(2).mHasDownload);
		// Nid 3 was never in the server list; it is marked because the linked "my guides" adapter
		// holds it.
		assertTrue(server.getTelrilinByNid(3).mHasDownload);
		assertFalse(server.getTelrilinByNid(4).mHasDownload);
		// A guide new to the list starts with progress -1.
		assertEquals(-1, server.getTelrilinByNid(4).mDownloading);
	}

	@Test
	public void appRefreshKeepsProgressAndAdWindowsWrap() {
		AppRecommendListAdapter adapter = new AppRecommendListAdapter(RuntimeEnvironment.getApplication());
		// Before any data is set the window is null, not empty.
		assertNull(adapter.getRAs(3));
		ArrayList<RecommendApp> old = apps(4);
		old.get(2).mDownloading = 30;
		adapter.setData(old);
		adapter.setData(apps(5));
		assertEquals(30, adapter.getRecommendAppByNid(2).mDownloading);
		assertEquals(-1, adapter.getRecommendAppByNid(4).mDownloading);

		assertEquals(3, adapter.getRAs(3).length);
		RecommendApp[] next = adapter.getRAs(3);
		// With five apps the second window of three is nids 3, 4, 0: it wraps to the start.
		assertEquals(3, next[0].mNid);
		assertEquals(0, next[2].mNid);
		assertEquals(6, adapter.getCurRAsIndex());
		assertEquals(1, adapter.getRAIndexOffset(0));
		assertEquals(3, adapter.getRAIndexOffset(3));
		assertEquals(0, adapter.getRAIndexOffset(1));

		adapter.setData(apps(2));
		// Fewer apps than the window size give a shorter array, and none give an empty one.
		assertEquals(2, adapter.getRAs(3).length);
		adapter.setData(apps(0));
		assertEquals(0, adapter.getRAs(3).length);
	}
}
