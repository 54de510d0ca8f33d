/*
 * Drives the FontChanger activity under Robolectric against a real font folder that Device lays
 * out before and after each test, and checks what each action leaves in the list, the DataHelper
 * table, the preferences, the files in DIR, and the dialogs and toasts. A test starts the
 * activity, then acts through menu items, item clicks, long-press choices or preference edits.
 * After each action it waits for the worker thread and runs what that thread posted to the main
 * looper, so the checks see finished work. Fonts a test copies in are recorded in put and deleted
 * afterwards; DIR may hold other fonts, so listed() keeps only the copied ones.
 */
package com.jallatix.fontchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontChangerTest {
	private static final String DIR = FontChanger.DIR;
	/**
	 * Files copied into DIR by this test, in copy order; removeFonts deletes them and listed()
	 * counts only fonts made of them.
	 */
	private final List<File> put = new ArrayList<File>();
	private FontChanger activity;

	/**
	 * comic.ttf and comicbd.ttf form one regular and bold pair, while verdana.ttf has no bold,
	 * which startListsEachPairOnceInItsOwnTypefaceAndStoresIt checks.
	 */
	@Before
	public void layOutFonts() throws Exception {
		Device.layOut();
		put("DejaVuSerif.ttf", "comic.ttf");
		put("DejaVuSerif-Bold.ttf", "comicbd.ttf");
		put("DejaVuSansMono.ttf", "verdana.ttf");
	}

	/**
	 * Deletes every recorded copy, including ones the test already removed (delete then just
	 * returns false), and only then lays the folder out again.
	 */
	@After
	public void removeFonts() throws Exception {
		for (File file : put)
			file.delete();
		Device.layOut();
	}

	/**
	 * Records the copy before any assertion runs, so removeFonts deletes it even when the test
	 * fails.
	 */
	private void put(String dejavu, String name) throws Exception {
		put.add(Device.put(dejavu, name));
	}

	/**
	 * setup() takes the activity through create, start and resume; settle then lets the first scan
	 * finish and runs the list update and toast it posts.
	 */
	private void start() throws Exception {
		activity = Robolectric.buildActivity(FontChanger.class).setup().get();
		Device.settle(activity);
	}

	/** The listed fonts made of the files a test put, in list order; others may lie in DIR. */
	private List<Font> listed() {
		List<Font> fonts = new ArrayList<Font>();
		ListView list = activity.getListView();
		// Only the regular file name is joined to DIR, so a font moved to the card still counts as
		// one this test put.
		for (int i = 0; i < list.getCount(); i++)
			if (put.contains(new File(DIR, ((Font) list.getItemAtPosition(i)).getRegularFileName())))
				fonts.add((Font) list.getItemAtPosition(i));
		return fonts;
	}

	/** The list position of the font whose regular file is the given one. */
	private int position(String regular) {
		// Returns -1 when no font has that file; callers pass the result straight on as a row.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((Font) list.getItemAtPosition(i)).getRegularFileName().equals(regular))
				return i;
		return -1;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Font font : listed())
			names.add(font.getName());
		return names;
	}

	/**
	 * Opens a fresh DataHelper on each call and closes it after reading, so each call sees what
	 * the activity has stored by then.
	 */
	private List<Font> table() {
		List<Font> rows = new ArrayList<Font>();
		DataHelper dh = new DataHelper(activity);
		dh.selectAllFonts(rows);
		dh.close();
		return rows;
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		Device.settle(activity);
	}

	/**
	 * row is a child index of the list view, which matches an adapter position only while the list
	 * is shown from its top; item 0 of the long-press dialog is Set and item 1 is Delete.
	 */
	private void longPress(int row, int item) throws Exception {
		activity.getListView().getChildAt(row).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Device.settle(activity);
	}

	/**
	 * Returns the dialog whose button was pressed, since after settling the latest dialog may be a
	 * newer one, such as Restart required.
	 */
	private AlertDialog click(int button) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		Device.settle(activity);
		return dialog;
	}

	private static String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	private static byte[] read(String name) throws Exception {
		return Files.readAllBytes(Paths.get(DIR + name));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Test
	public void startListsEachPairOnceInItsOwnTypefaceAndStoresIt() throws Exception {
		start();
		// Verdana has no bold file, so its font holds a null bold name, while Comic takes
		// comicbd.ttf.
		assertEquals(List.of("Comic", "Verdana"), names());
		assertEquals("comicbd.ttf", listed().get(0).getBoldFileName());
		assertNull(listed().get(1).getBoldFileName());
		ListView list = activity.getListView();
		// The toast counts every listed font, including any others lying in DIR, so it is compared
		// with the list's count rather than with two.
		assertEquals(list.getCount() + " fonts have been found.", ShadowToast.getTextOfLatestToast());
		assertEquals(list.getCount(), table().size());

		TextView sample = list.getChildAt(position("verdana.ttf")).findViewById(R.id.main_row_bottomtext);
		ShadowTypeface typeface = Shadow.extract(sample.getTypeface());
		// Checks that the sample line of Verdana's row is set in a typeface built from
		// verdana.ttf.
		assertEquals("verdana.ttf", typeface.getFontDescription().getFamilyName());
	}

	@Test
	public void refreshReplacesListAndTable() throws Exception {
		start();
		new File(DIR + "verdana.ttf").delete();
		put("DejaVuSans.ttf", "times.ttf");
		// Menu item 1 refreshes; it is clicked without settling so the state can be checked while
		// the scan runs.
		shadowOf(activity).clickMenuItem(1);
		// while the worker scans, the list agrees with its adapter, as its layout demands
		Device.join(activity);
		// join waits for the worker but leaves its posted work in the main looper, so this
		// compares list and adapter before the new list is shown.
		assertEquals(activity.getListView().getCount(), activity.getListAdapter().getCount());
		Device.settle(activity);
		assertEquals(List.of("Comic", "Times New Roman"), names());
		assertEquals(activity.getListView().getCount(), table().size());
		// The deleted file's row must leave the table too, not only the list.
		assertTrue(table().stream().noneMatch(font -> font.getRegularFileName().equals("verdana.ttf")));
	}

	@Test
	public void startWithoutRefreshListsTheTable() throws Exception {
		start();
		// The first start has filled the table; with refresh off, the second start must list that
		// table instead of scanning.
		prefs().edit().putBoolean("refresh", false).commit();
		// verdana.ttf now exists only in the table, so seeing Verdana listed proves no scan ran.
		new File(DIR + "verdana.ttf").delete();
		// Clearing the toasts makes the null below mean the second start showed no count toast.
		ShadowToast.reset();
		start();
		assertEquals(List.of("Comic", "Verdana"), names());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setCopiesRegularAndBold() throws Exception {
		start();
		// as Set leaves a font without bold
		byte[] stockBold = read("DefaultFont-Bold.ttf");
		// Makes DroidSans-Bold.ttf a link to the stock bold; the check on DefaultFont-Bold.ttf
		// then shows Set replaced the link instead of writing through it.
		Files.delete(Paths.get(DIR + "DroidSans-Bold.ttf"));
		Files.createSymbolicLink(Paths.get(DIR + "DroidSans-Bold.ttf"), Paths.get(DIR + "DefaultFont-Bold.ttf"));
		shadowOf(activity.getListView()).performItemClick(position("comic.ttf"));
		assertEquals("Set Comic", title(click(AlertDialog.BUTTON_POSITIVE)));
		assertArrayEquals(read("comic.ttf"), read("DroidSans.ttf"));
		assertArrayEquals(read("comicbd.ttf"), read("DroidSans-Bold.ttf"));
		assertArrayEquals(stockBold, read("DefaultFont-Bold.ttf"));
		// hasBold records that the set font came with a bold file.
		assertTrue(prefs().getBoolean("hasBold", false));
		assertEquals("Restart required", title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void setWithoutBoldLinksBoldAsTheSettingSays() throws Exception {
		start();
		longPress(position("verdana.ttf"), 0);
		click(AlertDialog.BUTTON_POSITIVE);
		// With no bold file and boldBehaviour at its default, Set links the bold name to the stock
		// bold and records hasBold as false.
		assertArrayEquals(read("verdana.ttf"), read("DroidSans.ttf"));
		Path bold = Paths.get(DIR + "DroidSans-Bold.ttf");
		assertEquals(Paths.get(DIR + "DefaultFont-Bold.ttf"), Files.readSymbolicLink(bold));
		assertFalse(prefs().getBoolean("hasBold", true));

		prefs().edit().putBoolean("boldBehaviour", true).commit();
		// Settling lets whatever the preference change started finish before the next Set.
		Device.settle(activity);
		shadowOf(activity.getListView()).performItemClick(position("verdana.ttf"));
		click(AlertDialog.BUTTON_POSITIVE);
		// With boldBehaviour true, the bold name links to the set regular file instead.
		assertEquals(Paths.get(DIR + "DroidSans.ttf"), Files.readSymbolicLink(bold));
	}

	@Test
	public void restartNowRebootsAndLaterCloses() throws Exception {
		start();
		// Menu item 2 asks to revert; its positive button reverts and then shows Restart required,
		// whose negative button only closes it.
		menu(2);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());

		Path log = Paths.get(System.getenv("REBOOT_LOG"));
		// Counting the log's lines first lets the log keep entries from earlier runs.
		long before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
		menu(2);
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		// Polls up to 50 times at 100 ms, about 5 s, until one more line appears than before.
		for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() == before); i++)
			Thread.sleep(100);
		assertEquals(before + 1, Files.readAllLines(log).size());
	}

	@Test
	public void defaultsRestoresTheStockFont() throws Exception {
		start();
		// Puts DroidSans in the state Set leaves for a font without bold: Comic as regular and the
		// bold name linked to it.
		Files.copy(Paths.get(DIR + "comic.ttf"), Paths.get(DIR + "DroidSans.ttf"), StandardCopyOption.REPLACE_EXISTING);
		// as Set leaves a font without bold when its regular file serves as bold
		Files.delete(Paths.get(DIR + "DroidSans-Bold.ttf"));
		Files.createSymbolicLink(Paths.get(DIR + "DroidSans-Bold.ttf"), Paths.get(DIR + "DroidSans.ttf"));
		menu(2);
		assertEquals("Revert to default font", title(click(AlertDialog.BUTTON_POSITIVE)));
		assertArrayEquals(read("DefaultFont.ttf"), read("DroidSans.ttf"));
		assertArrayEquals(read("DefaultFont-Bold.ttf"), read("DroidSans-Bold.ttf"));
		assertEquals("Restart required", title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void deleteRemovesFilesRowAndTableRow() throws Exception {
		start();
		longPress(position("comic.ttf"), 1);
		// Item 1 of the long-press dialog deletes; both the regular and the bold file go, along
		// with the list row and the table row.
		assertEquals("Delete Comic", title(click(AlertDialog.BUTTON_POSITIVE)));
		assertFalse(new File(DIR + "comic.ttf").exists());
		assertFalse(new File(DIR + "comicbd.ttf").exists());
		assertEquals(List.of("Verdana"), names());
		assertTrue(table().stream().noneMatch(font -> font.getRegularFileName().equals("comic.ttf")));
	}

	@Test
	public void settingsShowAboutAndDonate() throws Exception {
		start();
		// Menu item 3 starts the settings screen; its intent is replayed to build that activity.
		menu(3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		for (String key : List.of("refresh", "fontsLocation", "boldBehaviour", "donate"))
			assertNotNull(key, settings.findPreference(key));
		assertEquals("1.0", settings.findPreference("about").getSummary());

		ListView list = settings.getListView();
		// Running the main looper first lets the settings list lay out its rows before row 4, the
		// donate entry, is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(4);
		Intent donate = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getData().toString().startsWith("https://www.paypal.com/"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are being redirected to PayPal."));
	}

	@Test
	public void fontsLocationMovesFontsToTheCardAndBack() throws Exception {
		// Marks the card as mounted, without which the move is refused, as
		// fontsLocationWithoutCardWarnsOnceAndMovesNothing shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		String ext = Environment.getExternalStorageDirectory().getPath() + "/.fontchanger/";
		prefs().edit().putBoolean("fontsLocation", true).commit();
		Device.settle(activity);
		assertEquals(ext, prefs().getString("extDir", null));
		assertTrue(new File(ext + "comicbd.ttf").exists());
		assertFalse(new File(DIR + "comic.ttf").exists());
		for (Font font : listed())
			assertEquals(ext, font.getLocation());
		// Only rows of fonts this test put must point at the card; other fonts in DIR may stay
		// where they are.
		assertTrue(table().stream().allMatch(font -> !put.contains(new File(DIR, font.getRegularFileName())) || font.getLocation().equals(ext)));

		prefs().edit().putBoolean("fontsLocation", false).commit();
		Device.settle(activity);
		assertTrue(new File(DIR + "comicbd.ttf").exists());
		assertFalse(new File(ext + "verdana.ttf").exists());
		// On the way back, every row, not only the copied fonts, must point at DIR again.
		assertTrue(table().stream().allMatch(font -> font.getLocation().equals(DIR)));
	}

	@Test
	public void boldBehaviourRelinksOnlyWithoutInstalledBold() throws Exception {
		start();
		int shown = ShadowDialog.getShownDialogs().size();
		prefs().edit().putBoolean("boldBehaviour", true).commit();
		// Checked without settling, straight after the change, so no dialog may come from it at
		// once.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertFalse(Files.isSymbolicLink(Paths.get(DIR + "DroidSans-Bold.ttf")));

		// With hasBold false there is no installed bold, so turning boldBehaviour off links the
		// bold name back to the stock bold and asks for a restart.
		prefs().edit().putBoolean("hasBold", false).commit();
		prefs().edit().putBoolean("boldBehaviour", false).commit();
		Device.settle(activity);
		assertEquals(Paths.get(DIR + "DefaultFont-Bold.ttf"), Files.readSymbolicLink(Paths.get(DIR + "DroidSans-Bold.ttf")));
		assertEquals("Restart required", title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void quitFinishes() throws Exception {
		start();
		// Menu item 0 quits the activity.
		menu(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fontsLocationWithoutCardWarnsOnceAndMovesNothing() throws Exception {
		start();
		int shown = ShadowDialog.getShownDialogs().size();
		prefs().edit().putBoolean("fontsLocation", true).commit();
		Device.settle(activity);
		// Exactly one new dialog appears, and the preference is turned back off so the folder
		// stays put.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("Card not present", title(ShadowDialog.getLatestDialog()));
		assertFalse(prefs().getBoolean("fontsLocation", true));
		assertTrue(new File(DIR + "comic.ttf").exists());
	}

	@Test
	public void refreshOfTheCardWithoutCardScansTheLocalFolder() throws Exception {
		start();
		new File(DIR + "verdana.ttf").delete();
		activity.refreshFiles(true);
		Device.settle(activity);
		// With no card, refreshing the card warns and scans only the local folder, where only
		// Comic of the copied fonts is left.
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.contains("the external fonts will not be refreshed"));
		assertEquals(List.of("Comic"), names());
		assertEquals(activity.getListView().getCount() + " fonts have been found.", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getListView().getCount(), table().size());

		// with the card in but its folder not made yet, the local folder is listed as well
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset();
		activity.refreshFiles(true);
		Device.settle(activity);
		assertEquals(List.of("Comic"), names());
		assertEquals(activity.getListView().getCount() + " fonts have been found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanSkipsFilesThatAreNotTrueType() throws Exception {
		// Both files hold TrueType data under a .txt name, so skipping them shows the scan goes by
		// file name, and the count toast leaves them out.
		put("DejaVuSans.ttf", "a.txt");
		put("DejaVuSans.ttf", "readme.txt");
		start();
		assertEquals(List.of("Comic", "Verdana"), names());
		assertEquals(activity.getListView().getCount() + " fonts have been found.", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getListView().getCount(), table().size());
	}
}
