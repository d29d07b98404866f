/*
 * Stand-in for JNA's Advapi32Util (jna-platform), built in place of the real one off Windows.
 * It keeps registry values in the user's java.util.prefs, one node per key, so that they
 * stay between runs. Only the members that Flick calls.
 */
package com.sun.jna.platform.win32;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public abstract class Advapi32Util {

	static Preferences key(WinReg.HKEY root, String keyPath) {
		return Preferences.userRoot().node("registry/" + root.name + "/" + keyPath.replace('\\', '/'));
	}

	public static boolean registryValueExists(WinReg.HKEY root, String key, String value) {
		return key(root, key).get(value, null) != null;
	}

	public static void registrySetStringValue(WinReg.HKEY root, String keyPath, String name, String value) {
		Preferences key = key(root, keyPath);
		key.put(name, value);
		flush(key);
	}

	public static void registryDeleteValue(WinReg.HKEY root, String keyPath, String valueName) {
		Preferences key = key(root, keyPath);
		key.remove(valueName);
		flush(key);
	}

	static void flush(Preferences key) {
		try {
			key.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
