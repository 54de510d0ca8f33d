package com.jallatix.fontchanger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The device's side for the tests and the start: its font folder and its finished work. */
final class Device {
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

	/** Lays out the font folder with stubs/fontdir, as the README's start does. */
	static void layOut() throws Exception {
		if (new ProcessBuilder("sh", "stubs/fontdir").inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("stubs/fontdir failed");
	}

	/** Puts a copy of a DejaVu font into the font folder under the given name. */
	static File put(String dejavu, String name) throws Exception {
		File file = new File(FontChanger.DIR, name);
		Files.copy(Paths.get(DEJAVU + dejavu), file.toPath());
		return file;
	}

	/** Waits for the activity's worker thread, then runs what it posted to the main thread. */
	static void settle(FontChanger activity) throws Exception {
		join(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity's worker thread only. */
	static void join(FontChanger activity) throws Exception {
		Field field = FontChanger.class.getDeclaredField("background");
		field.setAccessible(true);
		Thread background = (Thread) field.get(activity);
		if (background != null)
			background.join();
	}
}
