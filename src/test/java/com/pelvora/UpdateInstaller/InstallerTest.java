/*
 * Tests the updater's Main by running it in-process with its printed output captured. The jar
 * helper builds a manifest-only jar whose start runs InstallerTest.main, which records its
 * arguments in restarted.txt. The first test checks that the old jar ends up holding the
 * download's bytes, that the download is gone, and that the started jar received "updated". The
 * second test checks the usage and missing-file messages.
 */
package com.pelvora.UpdateInstaller;

import static org.junit.Assert.*;

import com.pelvora.Flick.Flicks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class InstallerTest {

	/** Stands for the new jar once started: notes its arguments in restarted.txt in its working folder. */
	public static void main(String[] args) throws Exception {
		Files.write(new File("restarted.txt").toPath(), String.join(" ", args).getBytes());
	}

	/** Writes a jar that holds only a manifest: its main class, found in the given folder of classes. */
	public static File jar(File f, String mainClass, String classesFolder) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		// toURI makes the relative folder absolute against the test's working folder, so the jar
		// still finds the classes after it is copied elsewhere.
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, new File(classesFolder).toURI().toString());
		new JarOutputStream(new FileOutputStream(f), m).close();
		return f;
	}

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	@Test
	public void replacesTheOldJarAndStartsItUpdated() throws Exception {
		File restarted = new File("restarted.txt");
		// Removes any file left by an earlier run, so the wait below cannot pass before this
		// restart writes it.
		restarted.delete();
		File dir = Files.createTempDirectory("install").toFile();
		File old = new File(dir, "Flick.jar");
		Files.write(old.toPath(), "old".getBytes());
		File fresh = jar(new File(dir, "download"), InstallerTest.class.getName(), "../test-classes/");
		byte[] freshBytes = Files.readAllBytes(fresh.toPath());
		assertEquals("", run(old.getPath(), fresh.getPath()));
		assertArrayEquals(freshBytes, Files.readAllBytes(old.toPath()));
		assertFalse(fresh.exists());
		assertTrue(Flicks.waitFor(restarted::exists));
		assertEquals("updated", new String(Files.readAllBytes(restarted.toPath())));
	}

	@Test
	public void wrongArgumentsAndMissingFilesAreSaid() throws Exception {
		File existing = File.createTempFile("installer", ".jar");
		assertTrue(run("one").startsWith("This program should be used like this: updater.jar"));
		assertTrue(run("a", "b", "c").startsWith("This program should be used like this"));
		assertEquals("Old file doesn't exist!\n", run("no-such-old.jar", existing.getPath()));
		assertEquals("New file doesn't exist!\n", run(existing.getPath(), "no-such-new.jar"));
		// Neither failing case may remove the file that does exist.
		assertTrue(existing.exists());
	}
}
