package com.brinonor.nfcshell;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * Runs one command exchange with an ISO 14443-A tag on its own thread and reports back only
 * through the four handlers, each getting a Message whose obj is a String.
 */
public class NfcThread extends Thread {

	/**
	 *  Types of Scan Actions.
	 */
	static final int ACTION_NONE = 0; // not set (must be pushed once send button is pressed!)
	static final int ACTION_READ = 1; // read command

	/**
	 * Storage of Intent in Context
	 */
	private Intent intent;

	/**
	 * Storage of Scan Action from Context
	 */
	private int scanAction;

	/**
	 * Storage of Lines to send from Context
	 */
	private String[] lines;	
	
	/**
	 * Handler for output buffer
	 */
	private Handler mOutBufferHandler;
	
	/**
	 * Handler for short toast
	 */
	private Handler mToastShortHandler;
	
	/**
	 * Handler for long toast
	 */
	private Handler mToastLongHandler;
	
	/**
	 * Handler for info dialog
	 */
	private Handler mShowInfoDialogHandler;
	
    NfcThread(Intent intent, int scanAction, String[] lines, Handler mOutBufferHandler, Handler mToastShortHandler, Handler mToastLongHandler, Handler mShowInfoDialogHandler) {
    	this.intent = intent;
    	this.scanAction = scanAction;
    	// The array is kept by reference, and run() overwrites its entries with the space-free
    	// text.
    	this.lines = lines;
    	this.mOutBufferHandler = mOutBufferHandler;
    	this.mToastShortHandler = mToastShortHandler;
    	this.mToastLongHandler = mToastLongHandler;
    	this.mShowInfoDialogHandler = mShowInfoDialogHandler;
	}	
	
	@Override
	public void run() { 
    	// define newline
    	String NEWLINE = System.getProperty("line.separator");

    	// Get the Tag from the INTENT that was passed to Context
    	Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

    	/* check action */
		// no scan action set or pushed yet?
		if (scanAction == ACTION_NONE) {
			// abort here
			showToastLong("Please press SEND button before scanning");
			return;
		}

    	// currently we support only ISO 14443-A,
		// therefore we fetch the tag to be addressed as NFCA
        NfcA mfu = NfcA.get(tagFromIntent);
        if (mfu == null) {
        	// other formats are not supported
			showToastLong("Tag does not support ISO 14443-A!");
            return;
        }
     	
    	/* 
    	 * !!CARD DETECTED!!
    	 */
        
        // now lets try to access the card!
        byte[] cmd;
		String outputText = "";
		
        // Only ACTION_READ does anything here; any other nonzero action ends silently with no
        // toast.
        try {
	        int i;
	        
	    	/* send the entered command lines */
	    	if (scanAction == ACTION_READ) {
	    		// establish connection to the tag
		    	mfu.connect();
		    	
				// send command(s)
		    	for (i=0; i < lines.length; i++) {
				
		    		// remove spaces
		    		lines[i] = lines[i].replaceAll(" ", "");
					
					// create byte array based on HEX string (thats why spaces were removed)
					cmd = new byte[lines[i].length() / 2];
					
					// fill the byte array with the help of the HEX->byte converter
					HexUtils.HexStringToByteArray(lines[i], cmd, 0);
			
			        // raw transceive gives the resulting answer from the picc
			        outputText += "TX: " + lines[i] + NEWLINE;
			        // A failed transceive yields "NAK" instead of throwing, so the remaining lines
			        // are still sent.
			        outputText += "RX: " + safeTransceive(mfu, cmd) + NEWLINE;
		    	}
		    	// The buffer is published only after every line is sent, so an exception mid-loop
		    	// discards all collected TX/RX text.
		    	outputText += NEWLINE;
		    	setOutBuffer(outputText);		    	
		    	       		    	
				// close the connection with the tag again
				mfu.close();
	    			    	
				// display the result
        		showToastShort("Command(s) sent!");
        		return;        		
	    	}
		} catch (Exception e){
    		// Catches failures from connect, hex conversion or close alike, and no partial output
    		// reaches the buffer; the connection is closed here too.
    		try { mfu.close(); } catch (IOException ignored) { }
    		showToastLong("Communication error! Please try again"); // some undefined error
		}
    }

	/**
	 * Passes the text to the output buffer handler.
	 */
	private void setOutBuffer(String text) {
		Message msg = new Message();
		msg.obj = text;
		mOutBufferHandler.sendMessage(msg);
		}
	
	/**
	 * Passes the text to the short toast handler.
	 */
	private void showToastShort(String text) {
		Message msg = new Message();
		msg.obj = text;		
		mToastShortHandler.sendMessage(msg);
		}
	
	/**
	 * Passes the text to the long toast handler.
	 */
	private void showToastLong(String text) {
		Message msg = new Message();
		msg.obj = text;		
		mToastLongHandler.sendMessage(msg);
		}
	
	/**
	 * Passes the text to the info dialog handler.
	 */
	private void showInfoDialog(String text) {
		Message msg = new Message();
		msg.obj = text;		
		mShowInfoDialogHandler.sendMessage(msg);
		}
	
	/**
	 * Sends the command and returns the answer as HEX string, or "NAK" on an I/O error.
	 */
	private String safeTransceive(NfcA tag, byte[] cmd) {
		try {
			return HexUtils.ByteArrayToHexString(tag.transceive(cmd));
		} catch (IOException e) {
			return "NAK";
		}
	}
}
