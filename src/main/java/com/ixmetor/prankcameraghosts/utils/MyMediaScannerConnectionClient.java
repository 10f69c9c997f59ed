package com.ixmetor.prankcameraghosts.utils;

import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;

/**
 * Client of a MediaScannerConnection: once connected, hands every file of the save folder to the
 * scanner so saved images appear in the gallery, and disconnects when the last scan completes.
 */
public class MyMediaScannerConnectionClient implements MediaScannerConnectionClient {

	private File folder;
	private MediaScannerConnection scanner;
	private int pending;

	public MyMediaScannerConnectionClient(File folder) {
		this.folder = folder;
	}

	public void setScanner(MediaScannerConnection scanner) {
		this.scanner = scanner;
	}

	@Override
	public synchronized void onMediaScannerConnected() {
		// No folder yet (nothing saved) lists as null.
		File[] files = folder.listFiles();
		if (files == null || files.length == 0) {
			scanner.disconnect();
			return;
		}
		// Set before any scan starts, since a scanner may report a completion inside scanFile;
		// counting afterwards would push pending below zero and it would never disconnect.
		pending = files.length;
		for (File f : files) {
			scanner.scanFile(f.getAbsolutePath(), null);
		}
	}

	@Override
	public synchronized void onScanCompleted(String path, Uri uri) {
		// Reaches zero once, on the last completion, so the connection is released exactly once.
		if (--pending == 0) {
			scanner.disconnect();
		}
	}
}
