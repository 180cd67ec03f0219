/*
 * Tests the async task engine and behavior bookkeeping. One test runs POST and GET tasks against
 * URLs that the stub node server answers from stubs/data. It reads each result from slot 0 of the
 * parameter array. The other tests drive a fresh BehaviorManager to check early results, repeated
 * sequence numbers, timeouts and removal by type.
 */
package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.*;

import com.telrilin.zhaonimeigonglue.common.AsyncTaskManager;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager;
import com.telrilin.zhaonimeigonglue.common.ConstantClass;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;

public class TaskEngineTest extends AppTestCase {
	/**
	 * The node-list endpoint answers with a JSON array joined from one stored file per node.
	 */
	static final String NODES = "http://server.example:8000/s/?q=client/taxonomy_term/selectNodes.json";

	@Test
	public void getAndPostAgainstTheNodeServer() throws Exception {
		Object[] post = { NODES, ConstantClass.RecommendAppId, ConstantClass.JsonContentType };
		// The task overwrites post[0] with the response text, which the next line parses as the
		// array.
		assertEquals(1, execute(AsyncTaskManager.TYPE_POST_DATA, post).finished);
		JSONArray apps = new JSONArray((String) post[0]);
		assertEquals(4, apps.length());
		assertEquals("连连看大师", apps.getJSONObject(0).getString("title"));

		Object[] notFound = { "http://server.example:8000/s/nothing", ConstantClass.TelrilinId, ConstantClass.JsonContentType };
		// An unknown path gets a 404, yet the task still counts as finished, with CLEAR_LIST put
		// in slot 0.
		assertEquals(1, execute(AsyncTaskManager.TYPE_POST_DATA, notFound).finished);
		assertEquals(ConstantClass.CLEAR_LIST, notFound[0]);

		Object[] get = { "http://appserver.example:8000/s/sites/default/files/app_one.apk" };
		assertEquals(1, execute(AsyncTaskManager.TYPE_GET_DATA, get).finished);
		// The downloaded body comes back as a String and is checked only by its length against the
		// served file.
		assertEquals(new File("stubs/data/files/app_one.apk").length(), ((String) get[0]).length());
		assertEquals(1, execute(AsyncTaskManager.TYPE_GET_DATA, "http://appserver.example:8000/s/sites/default/files/none.apk").failed);

		// Nothing is expected to listen on port 1, so the connection fails.
		assertEquals(1, execute(AsyncTaskManager.TYPE_GET_DATA, "http://127.0.0.1:1/").failed);
		assertFalse(AsyncTaskManager.getInstance().execute(behavior(BehaviorManager.getInstance(), 0, AsyncTaskManager.TYPE_DOWNLOAD_INFO)));
	}

	@Test
	public void resultBeforeAppendEndsAtAppendAndRepeatedSeqIsRefused() {
		BehaviorManager bm = new BehaviorManager();
		// These results are recorded before any behavior exists, so appending ends each behavior
		// at once and keeps neither of them.
		bm.endBehavior(0, true);
		bm.endBehavior(6, false);
		BehaviorManager.Behavior ok = behavior(bm, 0, 1000), bad = behavior(bm, 6, 1000);
		bm.appendBehavior(ok);
		bm.appendBehavior(bad);
		assertEquals(1, ((Recorder) ok.callback).finished);
		assertEquals(1, ((Recorder) bad.callback).failed);
		assertNull(bm.getBehavior(0));

		BehaviorManager.Behavior first = behavior(bm, 7, 1000), again = behavior(bm, 7, 1000);
		assertTrue(bm.appendBehavior(first));
		// A second behavior with the same sequence number is refused without starting, and the
		// first one stays registered.
		assertFalse(bm.appendBehavior(again));
		assertEquals(0, ((Recorder) again.callback).started);
		assertSame(first, bm.getBehavior(7));
	}

	@Test
	public void timeoutFailsTheBehavior() {
		BehaviorManager bm = new BehaviorManager();
		BehaviorManager.Behavior b = behavior(bm, 1, 1000);
		// With a timeout of 1, the behavior fails with errno -1 and is then dropped.
		bm.appendBehavior(b, 1);
		Recorder ends = (Recorder) b.callback;
		waitFor(() -> ends.failed == 1);
		assertEquals(-1, ends.errno);
		assertNull(bm.getBehavior(1));
	}

	@Test
	public void lookUpAndRemovalByType() {
		BehaviorManager bm = new BehaviorManager();
		// With no behaviors of a type, the lookup gives null, while after a removal it gives an
		// empty list.
		assertNull(bm.findBehaviorsByType(1004));
		BehaviorManager.Behavior guide = behavior(bm, 1, 1000), app = behavior(bm, 2, 1004);
		bm.appendBehavior(guide);
		bm.appendBehavior(app);
		bm.appendBehavior(behavior(bm, 3, 1004));
		assertEquals(2, bm.findBehaviorsByType(1004).size());
		assertTrue(bm.removeBehaviorByType(1004));
		assertTrue(bm.findBehaviorsByType(1004).isEmpty());
		assertEquals(1, bm.findBehaviorsByType(1000).size());
		// Removal by type drops both behaviors without calling their finish or fail callbacks.
		assertEquals(0, ((Recorder) app.callback).finished + ((Recorder) app.callback).failed);
	}
}
