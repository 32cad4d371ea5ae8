/*
 * Drives MainActivity under Robolectric with StubTag tags. run sets the command text, clicks SEND,
 * delivers a tag intent, waits for the NfcThread and drains the main looper, then checks the
 * latest toast. Durations 0 and 1 are Toast.LENGTH_SHORT and LENGTH_LONG.
 */
package com.brinonor.nfcshell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.text.InputType;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sending HEX lines to a tag, through MainActivity and the stand-in tag. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start() {
		// Declares NFC so that getDefaultAdapter, called in onResume and onPause, finds an
		// adapter.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.nfc", true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Presses SEND with the text unless null, scans the tag and returns the output buffer. */
	String run(String text, boolean nfcA, String toast, int duration) throws Exception {
		if (text != null) {
			activity.commands.setText(text);
			activity.send.performClick();
		}
		controller.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, StubTag.create(nfcA)));
		// Joining every live NfcThread ensures all its messages are queued before idle() delivers
		// them.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof NfcThread) thread.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(duration, ShadowToast.getLatestToast().getDuration());
		return activity.output.getText().toString();
	}

	@Test
	public void opens() {
		assertTrue(activity.commands.isShown() && activity.output.isShown());
		assertTrue((activity.commands.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		assertEquals("SEND", activity.send.getText().toString());
	}

	@Test
	public void sendsEveryLineOnEveryScan() throws Exception {
		// WRITE of DEADBEEF to page 4 answers 0A, and FF fails in the stub and shows as NAK. READ
		// 30 04 returns page 4 plus pages 5 to 7, which are all zero.
		String rx = "TX: a204deadbeef\nRX: 0A\nTX: FF\nRX: NAK\nTX: 3004\nRX: DEADBEEF000000000000000000000000\n\n";
		assertEquals(rx, run("a2 04 de ad be ef\nFF\n30 04", true, "Command(s) sent!", 0));
		// Null text keeps the stored lines and output appends, so a second scan doubles the
		// buffer.
		assertEquals(rx + rx, run(null, true, "Command(s) sent!", 0));
	}

	@Test
	public void scanBeforeSend() throws Exception {
		assertEquals("", run(null, true, "Please press SEND button before scanning", 1));
	}

	@Test
	public void tagWithoutNfcA() throws Exception {
		run("30 04", false, "Tag does not support ISO 14443-A!", 1);
	}

	@Test
	public void lineThatIsNotHex() throws Exception {
		// Output stays empty although the first line is valid HEX.
		assertEquals("", run("30 04\n3G", true, "Communication error! Please try again", 1));
	}
}
