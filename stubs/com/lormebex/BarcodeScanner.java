package com.lormebex;

import android.graphics.Rect;

/**
 * STAND-IN for the Java face of the barcode-reading library, which can't be had here. It keeps
 * the library's licence check in force: there is no licence server, so MWBregisterCode refuses
 * every key and registers no code type. The library reads only active code types that are
 * registered, so this stand-in reads no barcode: MWBscanGrayscaleImage returns null for every
 * image and MWBgetLastType reports that no type was read.
 */
public class BarcodeScanner {

	public static final int MWB_CODE_MASK_NONE = 0;
	public static final int MWB_CODE_MASK_QR = 0x1;
	public static final int MWB_CODE_MASK_DM = 0x2;
	public static final int MWB_CODE_MASK_39 = 0x4;
	public static final int MWB_CODE_MASK_128 = 0x8;

	public static final int MWB_RT_BAD_KEY = -1;

	/**
	 * Registers the code types of the mask when the licence server accepts the key. None answers
	 * here, so every key is refused and nothing is registered.
	 */
	public static int MWBregisterCode(int codeMask, String userName, String key) {
		return MWB_RT_BAD_KEY;
	}

	// The settings below shape how registered code types are read; none is registered here.

	public static void MWBsetDirection(int direction) {
	}

	public static void MWBsetActiveCodes(int codeMask) {
	}

	public static void MWBsetScanningRect(int codeMask, Rect rect) {
	}

	public static void MWBsetLevel(int level) {
	}

	/**
	 * The type of the last code read: none.
	 */
	public static int MWBgetLastType() {
		return MWB_CODE_MASK_NONE;
	}

	/**
	 * Reads the image for the active code types that are registered, and returns the result's
	 * bytes or null. No type is registered, so nothing is read.
	 */
	public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
		return null;
	}
}
