/*
 * Stand-in for JNA's WinReg (jna-platform), built in place of the real one off Windows,
 * where the real one cannot load the Windows registry. Only the member that Flick uses.
 */
package com.sun.jna.platform.win32;

public interface WinReg {

	/** A root key of the registry, known by its name. */
	class HKEY {
		final String name;

		HKEY(String name) {
			this.name = name;
		}
	}

	HKEY HKEY_CURRENT_USER = new HKEY("HKEY_CURRENT_USER");
}
