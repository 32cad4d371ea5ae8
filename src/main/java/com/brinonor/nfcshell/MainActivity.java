/*
 * Shows one scrollable screen with a command box, a SEND button and an output text, and hands each
 * tag intent received while in front to a new NfcThread. SEND stores the box's lines and sets the
 * action to ACTION_READ, and both stay set for later scans. Main-looper handlers let the thread
 * append output, show a short or long toast, or open a dialog.
 */
package com.brinonor.nfcshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.*;
import java.util.function.Consumer;

/**
 * The one screen: HEX command lines, SEND and the output buffer; each tag scanned while it is in
 * front goes to a new NfcThread.
 */
public class MainActivity extends Activity {

	EditText commands;
	Button send;
	TextView output;
	private int scanAction = NfcThread.ACTION_NONE;
	/**
	 * Null until SEND is first pressed, so a scan before then passes null lines.
	 */
	private String[] lines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commands = new EditText(this);
		send = new Button(this);
		send.setText("SEND");
		send.setOnClickListener(v -> {
			lines = commands.getText().toString().split("\n");
			scanAction = NfcThread.ACTION_READ;
		});
		output = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(commands);
		layout.addView(send);
		layout.addView(output);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Null filters route every tag to this activity while it is resumed; onPause must undo
		// this.
		NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this,
				PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		new NfcThread(intent, scanAction, lines, handler(output::append),
				handler(text -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show()),
				handler(text -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()),
				handler(text -> new AlertDialog.Builder(this).setMessage(text).show())).start();
	}

	/**
	 * A main thread handler that passes each message's text on.
	 */
	private static Handler handler(Consumer<String> show) {
		// Runs each message on the main thread, where views may be touched; msg.obj must be a
		// String.
		return new Handler(Looper.getMainLooper(), msg -> {
			show.accept((String) msg.obj);
			return true;
		});
	}
}
