package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telrilin.zhaonimeigonglue.common.AsyncTaskManager;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager;
import com.telrilin.zhaonimeigonglue.database.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import nodeserver.NodeServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the app in Robolectric the way a device starts it: the launcher starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestCase.Device.class)
public abstract class AppTestCase {

	/** The node server stand-in from stubs/, started here when port 8000 is free. */
	static HttpServer nodeServer = startNodeServer();

	static HttpServer startNodeServer() {
		try {
			return NodeServer.start(new File("stubs/data"));
		} catch (IOException portTaken) {
			return null;
		}
	}

	static {
		// MainActivity.onDestroy ends in System.exit(0); the test JVM stays.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getMethodName().equals("onDestroy")) {
						throw new SecurityException("System.exit in onDestroy");
					}
				}
			}
		});
	}

	/**
	 * The device's part: external storage is mounted before the app starts, and it is slow enough
	 * that MainActivity comes up while ZhaonimeiApp still copies the bundled assets.
	 */
	public static class Device extends ZhaonimeiApp {
		static CountDownLatch storage;

		@Override
		public void onCreate() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			storage = new CountDownLatch(1);
			super.onCreate();
		}

		@Override
		public AssetManager getAssets() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					storage.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return super.getAssets();
		}
	}

	protected ActivityController<MainActivity> controller;

	@Before
	public void forgetEarlierTests() throws Exception {
		Field db = DatabaseHelper.class.getDeclaredField("mInstance");
		db.setAccessible(true);
		db.set(null, null);
		BehaviorManager.getInstance().clear();
	}

	/** Launches MainActivity and lets the first start and the server's answers finish. */
	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Device.storage.countDown();
		final MainActivity a = controller.get();
		waitFor(() -> !ZhaonimeiApp.mApp.mIsInit && (a.mProgressDialog == null || !a.mProgressDialog.isShowing()));
		settle();
		return a;
	}

	/** Waits until every behavior has ended and its messages have run. */
	protected static void settle() {
		waitFor(() -> {
			for (int type = 1000; type <= 1005; type++) {
				ArrayList<BehaviorManager.Behavior> pending = BehaviorManager.getInstance().findBehaviorsByType(type);
				if (pending != null && !pending.isEmpty()) {
					return false;
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void destroy() {
		try {
			controller.pause().stop().destroy();
		} catch (SecurityException exit) {
			// System.exit(0) at the end of onDestroy
		}
	}

	/** Records how a behavior ends. */
	static class Recorder implements BehaviorManager.BehaviorCallBack {
		int started, finished, failed, errno;

		public void onStart(BehaviorManager.Behavior b) {
			started++;
		}

		public void onFinished(BehaviorManager.Behavior b) {
			finished++;
		}

		public void onInfo(BehaviorManager.Behavior b, int info) {
		}

		public void onFailed(BehaviorManager.Behavior b, int errno) {
			failed++;
			this.errno = errno;
		}
	}

	/** Appends a behavior with a Recorder as its callback. */
	static BehaviorManager.Behavior behavior(BehaviorManager bm, int seq, int type, Object... data) {
		BehaviorManager.Behavior b = bm.new Behavior();
		b.seq = seq;
		b.type = type;
		b.data = data;
		b.setCallBack(new Recorder());
		return b;
	}

	/** Runs a behavior through AsyncTaskManager until it ends. */
	static Recorder execute(int type, Object... data) {
		BehaviorManager bm = BehaviorManager.getInstance();
		BehaviorManager.Behavior b = behavior(bm, bm.getSequence(), type, data);
		Recorder ends = (Recorder) b.callback;
		bm.appendBehavior(b);
		assertTrue(AsyncTaskManager.getInstance().execute(b));
		waitFor(() -> ends.finished + ends.failed > 0);
		return ends;
	}

	/** Runs the main looper, with its clock, until done holds. */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
