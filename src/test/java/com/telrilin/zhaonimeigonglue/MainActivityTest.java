/*
 * Drives MainActivity's own controls after a full launch: which panel shows at start, how the
 * bottom tabs switch panels and the top bar, whether the music switch survives a restart, the
 * share and exit menu items, and how the back key moves to the guide tab and then exits. Each test
 * starts from the launched activity with the server lists already loaded.
 */
package com.telrilin.zhaonimeigonglue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.telrilin.zhaonimeigonglue.common.ConstantClass;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

	@Test
	public void start() {
		MainActivity a = launch();
		assertEquals(View.VISIBLE, a.mTelrilinDetailLayout.getVisibility());
		// At start the guide tab opens the default page.
		assertEquals(ConstantClass.ZhaonimeiDefaultUrl, a.mCurTelrilinUrl);
	}

	@Test
	public void bottomTabsSwitchPanels() {
		MainActivity a = launch();
		a.mServerTelrilinButton.performClick();
		assertVisible(a, a.mServerTelrilinLayout);
		// The top bar is shown only on the "my guides" tab.
		assertEquals(View.GONE, a.mTopBar.getVisibility());
		a.mMyTelrilinButton.performClick();
		assertVisible(a, a.mMyTelrilinLayout);
		assertEquals(View.VISIBLE, a.mTopBar.getVisibility());
		a.mTelrilinDetailButton.performClick();
		assertVisible(a, a.mTelrilinDetailLayout);
		assertEquals(View.GONE, a.mTopBar.getVisibility());
	}

	private static void assertVisible(MainActivity a, View panel) {
		for (View v : new View[] { a.mTelrilinDetailLayout, a.mServerTelrilinLayout, a.mMyTelrilinLayout, a.mAppRecommendLayout }) {
			// Exactly the given panel is visible and the other three are gone.
			assertEquals(v == panel ? View.VISIBLE : View.GONE, v.getVisibility());
		}
	}

	@Test
	public void musicToggleIsKept() {
		MainActivity a = launch();
		assertEquals(R.drawable.sound, shadowOf(a.mBgMusicView.getDrawable()).getCreatedFromResId());
		a.mBgMusicView.performClick();
		assertEquals(R.drawable.soundstop, shadowOf(a.mBgMusicView.getDrawable()).getCreatedFromResId());
		destroy();
		a = launch();
		// After relaunch the stopped state is restored, not reset to playing.
		assertFalse(a.mIsBgMusicPlay);
		assertEquals(R.drawable.soundstop, shadowOf(a.mBgMusicView.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void menuSharesAndExits() {
		MainActivity a = launch();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The menu titles are "share" and "exit" in Chinese.
		assertEquals("分享", menu.findItem(R.id.menu_share).getTitle());
		assertEquals("退出", menu.findItem(R.id.menu_exit).getTitle());
		shadowOf(a).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing opens a chooser wrapping an ACTION_SEND intent.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		shadowOf(a).clickMenuItem(R.id.menu_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the dialog and keeps the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(R.id.menu_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
	}

	@Test
	public void backKeyOnGuideTabLeavesOnSecondPress() {
		MainActivity a = launch();
		a.mServerTelrilinButton.performClick();
		pressBack(a);
		// The first back press from the server tab only returns to the guide tab.
		waitFor(() -> a.mCurLayout == a.LAYOUT_MAIN);
		assertVisible(a, a.mTelrilinDetailLayout);

		pressBack(a);
		// On the guide tab a first back press only shows a toast asking for a second press; the
		// second one finishes.
		assertEquals("再按一次退出找你妹攻略大全", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		pressBack(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyElsewhereTwiceAsksToExit() {
		MainActivity a = launch();
		a.mMyTelrilinButton.performClick();
		pressBack(a);
		// Off the guide tab, two presses end with the exit dialog while the current panel stays
		// shown.
		pressBack(a);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.VISIBLE, a.mMyTelrilinLayout.getVisibility());
	}

	private static void pressBack(MainActivity a) {
		// Calls onKeyDown directly, without going through key dispatch.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
