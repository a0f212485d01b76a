/*
 * Writes an object with Java serialization to a private app file, replacing whatever the file
 * held. Errors are logged, not thrown.
 */
package com.zalralor.helpers;

import android.content.Context;

import java.io.ObjectOutputStream;

public class FileSystemAccessor {
	private static final String TAG = FileSystemAccessor.class.getName();
	private static final FileSystemAccessor instance = new FileSystemAccessor();

	public static FileSystemAccessor getInstance(){
		return instance;
	}

	/** Serializes object into the app's private file called name. */
	public void putObjectToFile(Context context, String name, Object object){
		// An object that isn't Serializable makes writeObject throw, and that error ends in the
		// log like any I/O error.
		try(ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))){
			out.writeObject(object);
		} catch(Exception e){
			Logger.loge(TAG, e.toString());
		}
	}
}
