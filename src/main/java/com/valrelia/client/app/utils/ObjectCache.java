/*
 * Persists objects by key with Java serialization, one file per key in an obj_cache folder under
 * the app files directory, with a memory map in front. The static block loads existing file names
 * as known keys. getObject checks memory first, then reads known keys from disk and caches what it
 * reads. Both public methods lock on the class.
 */
package com.valrelia.client.app.utils;

import com.valrelia.client.app.KKApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ObjectCache {

	private static List<String> keys = new ArrayList<String>();
	private static Hashtable<String, Object> objs;
	private static File rootFolder;

	static {
		init();
		objs = new Hashtable<String, Object>();
	}

	private static void init() {
		rootFolder = new File(KKApplication.getInstance().getFilesDir(),
				"obj_cache");
		if (!rootFolder.exists()) {
			rootFolder.mkdir();
		}
		else {
			String[] fileNames = rootFolder.list();
			// Keys are the file names already present on disk, so entries saved earlier can still
			// be read.
			for (int i = 0; i < fileNames.length; i++) {
				keys.add(fileNames[i]);
			}
		}
	}

	/**
	 * A null obj erases the key from disk, from the key list and from memory. If writing fails,
	 * the exception is printed but the object is still kept in memory.
	 */
	public synchronized static void setObject(String key, Object obj) {

		try {
			File file = new File(rootFolder, key);
			if (file.exists()) {
				file.delete();
			}
			if (obj == null) {
				keys.remove(key);
				objs.remove(key);
				return;
			}
			file.createNewFile();
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			try {
				out.writeObject(obj);
				out.flush();
			} finally {
				out.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		objs.put(key, obj);
		keys.add(key);
	}

	@SuppressWarnings("unchecked")
	public synchronized static <T> T getObject(String key) {
		Object obj = null;
		if (objs.containsKey(key)) {
			obj = objs.get(key);
			return (T) obj;
		}
		if (keys.contains(key)) {
			File file = new File(rootFolder, key);
			if (!file.exists()) {
				return null;
			}
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				obj = in.readObject();
				in.close();
				objs.put(key, obj);
				return (T) obj;
			}
			catch (Exception e) {
				e.printStackTrace();
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
			}
		}
		return null;
	}

}
