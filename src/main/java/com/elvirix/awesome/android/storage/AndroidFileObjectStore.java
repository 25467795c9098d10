/*
 * Places a FileObjectStore's object and data directories in the app's private storage, named after
 * the profile with ".obj" and ".data" suffixes.
 */
package com.elvirix.awesome.android.storage;

import android.content.Context;

import de.zaldevex.telco.voip.j2seapi.storage.FileObjectStore;

public class AndroidFileObjectStore extends FileObjectStore {
	public AndroidFileObjectStore(String profile, Context context) {
		super(profile, "");
		
		if (context == null)
			throw new IllegalArgumentException();

		
		dir = context.getDir(profile + ".obj", Context.MODE_PRIVATE);
		dataDir = context.getDir(profile + ".data", Context.MODE_PRIVATE);
	}
}
