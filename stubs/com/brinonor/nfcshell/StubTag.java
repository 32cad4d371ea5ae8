package com.brinonor.nfcshell;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stand-in for an ISO 14443-A tag, a device: a Tag service holding 16 pages of 4 bytes that
 * answers READ (30 pp) and WRITE (A2 pp d0 d1 d2 d3) and fails any other command.
 */
public class StubTag extends INfcTag.Default {

	private final byte[] memory = new byte[64];

	/** A Tag with NfcA, or with NfcB alone. */
	public static Tag create(boolean nfcA) {
		Tag tag = new Tag(new byte[7], new int[] {nfcA ? TagTechnology.NFC_A : TagTechnology.NFC_B},
				new Bundle[] {new Bundle()}, 1, 1, new StubTag());
		// Robolectric's NfcA.connect() leaves the Tag unmarked
		tag.setConnectedTechnology(TagTechnology.NFC_A);
		return tag;
	}

	@Override
	public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		int page = data.length > 1 ? data[1] & 255 : 16;
		if (page < 16 && data.length == 2 && data[0] == 0x30) {
			byte[] answer = new byte[16];
			for (int i = 0; i < 16; i++) answer[i] = memory[(page * 4 + i) % 64];
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
		}
		if (page < 16 && data.length == 6 && data[0] == (byte) 0xA2) {
			System.arraycopy(data, 2, memory, page * 4, 4);
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[] {0x0A});
		}
		return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}
}
