/*
 * Robolectric tests for MainActivity, driven through its widgets, menu and dialogs against a
 * property store file named by the PROPS environment variable. Each test reseeds that file with
 * three properties and builds a fresh activity, then waits for the activity's 1.txt dump to mirror
 * the seed before searching. Property writes and restarts run off the test thread, so their
 * results are polled from the store file.
 */
package com.zenvodex.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each job of MainActivity against the Magisk stand-in of stubs/ and the store at $PROPS. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String DUMP = "ro.product.model: Pixel\npersist.sys.locale: zh-CN\nro.product.Locale: en\n";
	/**
	 * PROPS must be set, or the File constructor throws and every test fails before setup.
	 */
	private final File props = new File(System.getenv("PROPS"));
	private MainActivity activity;
	private File dump;

	@Before
	public void start() throws Exception {
		// Rewritten before every test so values set by an earlier test don't leak into the next.
		Files.writeString(props.toPath(), "ro.product.model=Pixel\npersist.sys.locale=zh-CN\nro.product.Locale=en\n");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dump = new File(activity.getFilesDir(), "1.txt");
	}

	/** Polls until done holds, for ten seconds at most. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 100 polls 100 ms apart, so about ten seconds; the final assert fails the test if
		// the condition still doesn't hold.
		for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(100);
		assertTrue(done.call());
	}

	private ListView search(String key) throws Exception {
		// Waiting for the complete dump first ensures the button click lists all three seeded rows
		// rather than a partial or stale list.
		waitFor(() -> dump.exists() && Files.readString(dump.toPath()).equals(DUMP));
		((EditText) activity.findViewById(R.id.T)).setText(key);
		activity.findViewById(R.id.b1).performClick();
		return activity.getListView();
	}

	private void select(int id, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Checking the title first ties the menu id to the expected label before the item is
		// fired.
		assertEquals(title, menu.findItem(id).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	@Test
	public void firstStartDumpsThenButtonListsAll() throws Exception {
		assertEquals("正在申请root权限...", activity.getTitle().toString());
		assertEquals("点我更新属性列表", ((Button) activity.findViewById(R.id.b1)).getText().toString());
		assertEquals(3, search("").getAdapter().getCount());
	}

	@Test
	public void searchListsOnlyRowsContainingKeyCaseSensitively() throws Exception {
		ListView list = search("locale");
		assertEquals(1, list.getAdapter().getCount());
		// ro.product.Locale is left out because the match is case-sensitive, so only one row
		// remains.
		assertEquals("persist.sys.locale: zh-CN", ((Map<?, ?>) list.getAdapter().getItem(0)).get("prop"));
	}

	@Test
	public void tappingRowSetsTypedValueAndEmptyValueChangesNothing() throws Exception {
		ListView list = search("model");
		// A value with an apostrophe must arrive verbatim, and the empty value that follows must
		// leave it in place.
		for (String value : new String[] {"it's", ""}) {
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("将 ro.product.model 的值改为：", shadowOf(dialog).getTitle().toString());
			((EditText) shadowOf(dialog).getView()).setText(value);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Draining the main looper runs the posted work, so the toasts exist before they are
			// counted.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("ro.product.model的值已被设定为it's", ShadowToast.getTextOfLatestToast());
		// The store is updated asynchronously, so it is polled rather than read once.
		waitFor(() -> Files.readString(props.toPath()).contains("ro.product.model=it's\n"));
	}

	@Test
	public void hotRestartReachesSetprop() throws Exception {
		select(R.id.reboot, "热重启");
		// endsWith requires the restart entry to be the last line of the store.
		waitFor(() -> Files.readString(props.toPath()).endsWith("ctl.restart=zygote_secondary\n"));
	}

	@Test
	public void helpShowsUsage() {
		select(R.id.help, "帮助");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("使用方法"));
	}
}
