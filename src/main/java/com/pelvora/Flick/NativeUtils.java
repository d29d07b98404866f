/*
 * Manages start-at-login entries under the current user's Windows Run registry key through JNA:
 * one registry value per entry name, holding an absolute file path. The three registry methods
 * each catch exceptions, print them and return false.
 */
package com.pelvora.Flick;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;

public class NativeUtils
{
	/**
	 * Returns the first candidate that exists, with relative names resolved against the working
	 * directory, or null if none exists or no names are given.
	 */
	static File getLocalFile(String... fileNames)
	{
		for (String fileName : fileNames)
		{
			try
			{
				File f = new File(fileName);
				if (f.exists())
					return f;
			}
			catch (Exception e)
			{
			}
		}
		
		return null;
	}
	
	public static boolean isAutoStarted(String name)
	{
		try
		{
			// Only the presence of the value is checked, not whether the path it holds still
			// exists.
			return Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean addAutoStart(String name, String... fileNames)
	{
		File file = getLocalFile(fileNames);
		if (file == null)
		{
			System.out.println("File to execute: Unknown");
			return false;
		}
		
		System.out.println("File to auto startup: " + file.getAbsolutePath());
		
		try
		{
			// Writing a name that is already present replaces its path.
			Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", name, file.getAbsolutePath());
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean removeAutoStart(String name)
	{
		try
		{
			Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", name);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
