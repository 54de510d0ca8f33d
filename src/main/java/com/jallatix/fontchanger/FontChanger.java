/*
 * Lists TrueType font files from a fixed local folder, and optionally from a folder on external
 * storage, and installs a chosen one as the system font by running root shell commands that copy
 * or link files under DIR. refreshFiles scans and pairs the files on a background thread, posts
 * each Font to a Handler that fills the adapter on the UI thread, and mirrors the list into
 * DataHelper. setFont, defaultFont, deleteFont and moveFontsToExt each start a fresh "su" process
 * in the shared process/dos fields, write commands, send exit and wait for it. Most install paths
 * end in reboot, whose dialog can send a reboot command. The listener registered in onStart
 * handles changes to the storage-location and bold-behaviour preferences.
 */
package com.jallatix.fontchanger;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FontChanger extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Local font folder: the scan target in refreshFiles and the folder where the installed and
	 * default font files are written.
	 */
	public static final String DIR = "/data/local/fonts/";
	/**
	 * Fallback external folder used by refreshFiles when no "extDir" preference has been stored
	 * yet by moveFontsToExt.
	 */
	public static final String DIR_EXT = "/sdcard/.fontchanger/";

    /**
     * File names inside DIR that setFont overwrites; refreshFiles skips any pair that contains the
     * regular one.
     */
    private static final String FONT = "DroidSans.ttf";
    private static final String FONT_BOLD = "DroidSans-Bold.ttf";

    /**
     * Copies kept in DIR that defaultFont restores over FONT and FONT_BOLD; DEF_FONT_BOLD is also
     * a symlink target when a font has no bold file.
     */
    private static final String DEF_FONT = "DefaultFont.ttf";
    private static final String DEF_FONT_BOLD = "DefaultFont-Bold.ttf";

	/**
	 * Options menu ids use 0 to 3 and context menu ids use 10 and 11, so the two switch statements
	 * never share an id.
	 */
	private static final int MENU_QUIT = 0;
	private static final int MENU_REFRESH = 1;
	private static final int MENU_DEFAULTS = 2;
	private static final int MENU_SETTINGS = 3;
	private static final int MENU_SET = 10;
	private static final int MENU_DELETE = 11;

	/**
	 * Static so the worker code in refreshFiles and moveFontsToExt can build ProgressDialogs from
	 * this activity; it is set in onCreate before either can run.
	 */
	private static Context context;

	private List<Font> fonts;

	private DataHelper dh;

	private FontAdapter adapter;

	private SharedPreferences prefs;

	private Resources res;

	/**
	 * Root shell and its stdin, replaced by each operation; every user writes its commands, then
	 * "exit", flushes and waits, so the shell ends before the next one starts.
	 */
	private Process process;
	private DataOutputStream dos;

	/**
	 * Last worker thread started by refreshFiles or moveFontsToExt; onStop joins it before closing
	 * the database.
	 */
	private Thread background;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must be set before refreshFiles below, whose ProgressDialog uses it.
		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();

		fonts = new ArrayList<Font>();
		adapter = new FontAdapter(this, R.layout.main_row, fonts);
		setListAdapter(adapter);

		dh = new DataHelper(this);

		// This shell is opened but gets only exit here; every operation later starts its own.
		try {
			process = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(process.getOutputStream());
			dos.writeBytes("exit\n");
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setFont(position);
			}
		});
		registerForContextMenu(lv);

		// On first launch, each preference is seeded from its resource default, parsed with
		// Boolean.parseBoolean so only "true" in any case gives true, before the first scan.
		if (isFirstRun()) {
			setFirstRun();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(res.getString(R.string.pref_refresh),
					Boolean.parseBoolean(res
							.getString(R.string.pref_refreshDefault)));
			edit.putBoolean(res.getString(R.string.pref_fontsLocation),
					Boolean.parseBoolean(res
							.getString(R.string.pref_fontsLocationDefault)));
			edit.putBoolean(res.getString(R.string.pref_boldBehaviour),
					Boolean.parseBoolean(res
							.getString(R.string.pref_boldBehaviourDefault)));
			edit.putBoolean(res.getString(R.string.pref_hasBold),
					Boolean.parseBoolean(res
							.getString(R.string.pref_hasBoldDefault)));
			edit.commit();

			refreshFiles(false);
		} else {
			// With auto-refresh off, the list is loaded from the database instead of rescanning
			// the folders.
			if (isPrefRefresh())
				refreshFiles(false);
			else {
				dh.selectAllFonts(fonts);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, "Refresh").setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, MENU_DEFAULTS, 0, "Defaults").setIcon(
				R.drawable.ic_menu_revert);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(
				R.drawable.ic_menu_preferences);
		menu.add(0, MENU_QUIT, 0, "Quit").setIcon(
				R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (MENU_QUIT):
			finish();
			break;
		case (MENU_REFRESH):
			refreshFiles(false);
			break;
		case (MENU_DEFAULTS):
			defaultFont();
			break;
		case (MENU_SETTINGS):
			Intent settingsActivity = new Intent(
					this, Preferences.class);
			startActivity(settingsActivity);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_SET, 0, "Set");
		menu.add(0, MENU_DELETE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the adapter position of the long-pressed row, which setFont and
		// deleteFont use to look up the Font.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case (MENU_SET):
			setFont(info.position);
			break;
		case (MENU_DELETE):
			deleteFont(info.position);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Switching the location preference moves every listed font to the other folder; a failed
		// move writes the old value back with this listener unregistered, so it is not called again.
		if (key.equals(res.getString(R.string.pref_fontsLocation))) {
			moveFontsToExt(isPrefExternal());
		} else if (key.equals(res.getString(R.string.pref_boldBehaviour))) {
			// Bold behaviour matters only when the installed font has no bold file of its own, as
			// recorded by setFont in hasBold; then FONT_BOLD is relinked to the regular font or to
			// the default bold.
			if (!isPrefHasBold()) {
				try {
					process = Runtime.getRuntime().exec("su");
					dos = new DataOutputStream(process.getOutputStream());

					if (isPrefRegular())
						dos.writeBytes("ln -s -f \"" + DIR + FONT + "\" \""
								+ DIR + FONT_BOLD + "\"\n");
					else
						dos.writeBytes("ln -s -f \"" + DIR + DEF_FONT_BOLD
								+ "\" \"" + DIR + FONT_BOLD + "\"\n");

					// The shell is told to exit so that waitFor returns once the link command has
					// run.
					dos.writeBytes("exit\n");
					dos.flush();
					process.waitFor();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				reboot();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop only when the activity is finishing, so the
		// listener stays active while Preferences is in front.
		prefs.registerOnSharedPreferenceChangeListener(this);
		dh.open();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isFinishing())
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		// If a worker thread is still running, it is joined first so it never uses a closed
		// database.
		if (background == null)
			dh.close();
		else {
			try {
				background.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dh.close();
		}
	}

	/**
	 * Asks for confirmation, then installs the font at the list position by copying it over FONT
	 * in DIR and either copying its bold file or linking FONT_BOLD to a substitute.
	 */
	private void setFont(final int position) {
		final Font font = adapter.getItem(position);

		final boolean regular = isPrefRegular();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set " + font.getName())
				.setIcon(R.drawable.ic_dialog_alert)
				.setMessage(
						"Setting " + font.getName()
								+ " as your system font will change the "
								+ "appearance of all the text on your device. "
								+ "Exceptions are widgets and applications which use their own fonts.")
				.setCancelable(true)
				.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							process = Runtime.getRuntime().exec("su");
							dos = new DataOutputStream(
									process.getOutputStream());

							SharedPreferences.Editor edit = prefs.edit();

							// Source paths go through shellQuote because file names come from the
							// folder listing; the fixed DIR targets are wrapped in double quotes.
							dos.writeBytes("cp -f " + shellQuote(font.getLocation()
									+ font.getRegularFileName()) + " \""
									+ DIR + FONT + "\"\n");

							if (font.getBoldFileName() != null) {
								// FONT_BOLD may be a link left by a font without bold; it is removed
								// so the copy does not write through it.
								dos.writeBytes("rm -f \"" + DIR + FONT_BOLD + "\"\n");
								dos.writeBytes("cp -f " + shellQuote(font.getLocation()
										+ font.getBoldFileName()) + " \""
										+ DIR + FONT_BOLD + "\"\n");
								// hasBold records whether FONT_BOLD now holds a real bold file;
								// the bold-behaviour listener reads it to decide whether relinking
								// is needed.
								edit.putBoolean(res.getString(R.string.pref_hasBold), true);
							} else {
								// With no bold file, the regular-behaviour preference picks the
								// link target: the new regular font when true, otherwise
								// DEF_FONT_BOLD.
								if (regular)
									dos.writeBytes("ln -s -f \"" + DIR + FONT
											+ "\" \"" + DIR + FONT_BOLD
											+ "\"\n");
								else
									dos.writeBytes("ln -s -f \"" + DIR
											+ DEF_FONT_BOLD + "\" \"" + DIR
											+ FONT_BOLD + "\"\n");

								edit.putBoolean(res.getString(R.string.pref_hasBold), false);
							}

							dos.writeBytes("exit\n");
							dos.flush();
							process.waitFor();

							// The edit is committed only after the shell has finished, and also
							// after an exception is caught.
							edit.commit();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Called whether or not the shell commands succeeded, since errors are
						// only printed.
						reboot();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Restores the stock font by copying DEF_FONT and DEF_FONT_BOLD back over the system names in
	 * DIR, then offers a restart.
	 */
	private void defaultFont() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Revert to default font")
				.setIcon(R.drawable.ic_dialog_alert)
				.setMessage("The font will be reverted to the default.")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							process = Runtime.getRuntime().exec("su");
							dos = new DataOutputStream(
									process.getOutputStream());

							dos.writeBytes("cp -f \"" + DIR + DEF_FONT
									+ "\" \"" + DIR + FONT + "\"\n");
							// FONT_BOLD may be a link, removed so the copy does not write through it
							dos.writeBytes("rm -f \"" + DIR + FONT_BOLD + "\"\n");
							dos.writeBytes("cp -f \"" + DIR + DEF_FONT_BOLD
									+ "\" \"" + DIR + FONT_BOLD + "\"\n");

							dos.writeBytes("exit\n");
							dos.flush();
							process.waitFor();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						reboot();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes the font's files with root, then drops it from the adapter and the database whatever
	 * the shell result was.
	 */
	private void deleteFont(final int position) {
		final Font font = adapter.getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete " + font.getName())
				.setIcon(R.drawable.ic_dialog_alert)
				.setMessage("This font will be deleted.")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							process = Runtime.getRuntime().exec("su");
							dos = new DataOutputStream(
									process.getOutputStream());

							dos.writeBytes("rm " + shellQuote(font.getLocation()
									+ font.getRegularFileName()) + "\n");
							// A font without a bold file has a null bold name, so only the regular
							// file is removed.
							if (font.getBoldFileName() != null)
								dos.writeBytes("rm " + shellQuote(font.getLocation()
										+ font.getBoldFileName()) + "\n");

							dos.writeBytes("exit\n");
							dos.flush();
							process.waitFor();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						adapter.remove(font);
						dh.deleteFont(font);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a restart dialog; the positive button sends the same reboot commands whether it reads
	 * "Restart now" or "Continue", and only a reboot-capable device also gets "Restart later".
	 */
	private void reboot() {
		boolean canReboot = false;
		String posButton = "Continue";
		// A device named "bravo" counts as able to reboot only when the package named by
		// rom_manager_pkg is installed; every other device counts as able.
		if (!Build.DEVICE.equals("bravo")) {
			canReboot = true;
			posButton = "Restart now";
		} else {
			try {
				getApplicationContext().getPackageManager().getPackageInfo(
						getString(R.string.rom_manager_pkg), 0);

				canReboot = true;
				posButton = "Restart now";
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Restart required")
				.setIcon(R.drawable.ic_dialog_alert)
				.setMessage(
						"Changes won't take effect until the phone will be rebooted.")
				.setCancelable(true)
				.setPositiveButton(posButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									process = Runtime.getRuntime().exec("su");
									dos = new DataOutputStream(
											process.getOutputStream());

									dos.writeBytes("reboot\n");
									dos.flush();

									// This command runs only if the shell is still alive after the
									// plain reboot command.
									dos.writeBytes("./data/data/com.koushikdutta.rommanager/files/reboot\n");
									dos.writeBytes("exit\n");
									dos.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
		
		// Without this, the dialog's only choices are the positive button or dismissing it by
		// cancel.
		if (canReboot) {
			builder.setNegativeButton("Restart later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Rescans the folders on a worker thread and rebuilds both the adapter list and the database
	 * table; override true includes the external folder even when the location preference is
	 * local.
	 */
	public void refreshFiles(final boolean override) {
		final ProgressDialog dialog = ProgressDialog.show(context, "",
				"Refreshing fonts. Please wait...", true);

		// Runs on the UI thread: a message carrying a Font appends it to the adapter, and a plain
		// message with what 0 ends the scan by closing the dialog and showing the total count.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.obj instanceof Font) {
					adapter.add((Font) msg.obj);
				} else if (msg.what == 0) {
					dialog.dismiss();
					Toast.makeText(getApplicationContext(),
							adapter.getCount() + " fonts have been found.",
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The card is checked here on the UI thread, since isExtPresent shows a dialog when it is
		// absent; then only DIR is scanned.
		final boolean extPresent = (override || isPrefExternal())
				&& Functions.isExtPresent(FontChanger.this,
						"The external storage is not available right now "
						+ "and therefore the external fonts will not be refreshed. "
						+ "Please mount the card and refresh manually later.");

		// The list is cleared here on the UI thread, which alone changes it, before the scan.
		adapter.clear();

		background = new Thread(new Runnable() {
			public void run() {

				File[] files;
				File[] filesInt;
				File[] filesExt;

				// checks if we want to add the files from the external storage too
				if (override || isPrefExternal()) {
					// Both listings are concatenated, local files first, before sorting; if the
					// card is absent, only DIR is scanned.
					if (extPresent) {
						filesInt = new File(DIR).listFiles();
						filesExt = new File(prefs.getString("extDir", DIR_EXT)).listFiles();
						// a card folder not made yet lists nothing
						if (filesExt == null)
							filesExt = new File[0];
						files = new File[filesInt.length + filesExt.length];

						for (int i = 0; i < filesInt.length; i++) {
							files[i] = filesInt[i];
						}
						for (int i = 0; i < filesExt.length; i++) {
							files[filesInt.length + i] = filesExt[i];
						}
					} else {
						files = new File(DIR).listFiles();
					}
				} else {
					// adding files from the local storage
					files = new File(DIR).listFiles();
				}
				
				// Sorting by path places a regular file and its bold variant next to each other,
				// so pairs can be taken two at a time; for example "Comic.ttf" sorts before
				// "ComicBd.ttf" because '.' comes before 'B'.
				Arrays.sort(files);

				// Old rows are cleared, as the list entries were, before the scan results are
				// inserted, so a refresh replaces the whole set.
				dh.open();
				dh.deleteAllFonts();

				Font font = null;
				// Files are taken two at a time; a directory or a file that is not a ttf is skipped
				// by stepping back one, so the net step after i += 2 is just one.
				for (int i = 0; i < files.length; i += 2) {
					if (files[i].isDirectory() || !files[i].getName().toLowerCase().endsWith("ttf")) {
						i--;
						continue;
					}

					File file1 = files[i];
					// the last file has no following file to pair with, and a file that is not a ttf
					// is none either: it is skipped as the next pair's first
					File file2 = i + 1 < files.length && files[i + 1].getName().toLowerCase()
							.endsWith("ttf") ? files[i + 1] : null;

					String filename1 = file1.getName().toLowerCase();
					String filename2 = file2 != null ? file2.getName().toLowerCase() : "";

					// check if the extensions are right
					if (filename1.endsWith("ttf") && (file2 == null || filename2.endsWith("ttf"))) {
						// checks if there's a bold file corresponding to the
						// regular
						int difference = Math.abs(filename1.length()
								- filename2.length());
						if (file2 != null && filename1.regionMatches(0, filename2, 0, Math.max(
								filename1.length(), filename2.length())
								- difference - 4)) {
							// skips the system and default fonts
							if (file1.getName().equals(FONT)
									|| file2.getName().equals(FONT)
									|| file1.getName().equals(DEF_FONT)
									|| file2.getName().equals(DEF_FONT))
								continue;

							// decides which file is the bold one
							if (filename1.endsWith("bold.ttf")
									|| filename1.endsWith("bd.ttf")
									|| filename1.endsWith("bi.ttf")) {
								// The display name is taken from the regular file name minus its
								// ".ttf" extension.
								String name = Functions.getNameFromFile(file2
										.getName().substring(0,
												file2.getName().length() - 4));
								font = new Font(name, file2.getName(),
										file1.getName(), file2.getParent());
							} else {
								String name = Functions.getNameFromFile(file1
										.getName().substring(0,
												file1.getName().length() - 4));
								font = new Font(name, file1.getName(), file2
										.getName(), file1.getParent());
							}
						} else {
							// A file with no partner becomes a font without bold, and stepping
							// back one lets the unpaired second file start the next pair.
							String name = Functions.getNameFromFile(file1
									.getName().substring(0,
											file1.getName().length() - 4));
							font = new Font(name, file1.getName(), null,
									file1.getParent());
							i--;
						}
					}

					Message msg = new Message();
					msg.obj = font;

					handler.sendMessage(msg);

					// Each font is inserted as it is found, after its message is posted to the UI
					// thread.
					dh.insertFont(font, true);
				}

				// A plain empty message with what 0 tells the handler that the scan is finished.
				handler.sendEmptyMessage(0);
			}
		});
		background.start();
	}

	/**
	 * Moves all listed fonts between DIR and the external folder (toExt true means local to
	 * external) on a worker thread, creating the external folder first and storing its path under
	 * "extDir" for refreshFiles.
	 */
	private void moveFontsToExt(final boolean toExt) {
		if (Functions.isExtPresent(FontChanger.this,
					"The external storage is not available right now " +
					"and therefore the fonts will not be moved. " +
					"Please mount the card and try again.")) {
			final ProgressDialog dialog = ProgressDialog.show(context, "",
					"Moving fonts. Please wait...", true);

			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					dialog.dismiss();
				}
			};

			background = new Thread(new Runnable() {
				public void run() {
					// creates the directory on the external storage
					final String extDir = Environment.getExternalStorageDirectory()
							.getPath().concat("/.fontchanger/");
					try {
						process = Runtime.getRuntime().exec("su");
						dos = new DataOutputStream(process.getOutputStream());

						dos.writeBytes("mkdir " + shellQuote(extDir) + "\n");

						dos.writeBytes("exit\n");
						dos.flush();
						process.waitFor();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("extDir", extDir);
					edit.commit();

					// moves all the fonts from the external to the local storage and vice versa
					dh.open();

					String srcDir;
					String tarDir;
					if (toExt) {
						srcDir = DIR;
						tarDir = extDir;
					} else {
						srcDir = extDir;
						tarDir = DIR;
					}
					
					for (int i = 0; i < fonts.size(); i++) {
						Font font = fonts.get(i);
						
						// moves the font only if its path is different
						if (!font.getLocation().equals(tarDir)) {
							font.setLocation(tarDir);
							dh.insertFont(font, true);

							try {
								process = Runtime.getRuntime().exec("su");
								dos = new DataOutputStream(process
										.getOutputStream());

								// Both paths are quoted, and mv -f overwrites any file of the same
								// name already in the target folder.
								dos.writeBytes("mv -f "
										+ shellQuote(srcDir + font.getRegularFileName()) + " "
										+ shellQuote(tarDir + font.getRegularFileName()) + "\n");
								if (font.getBoldFileName() != null)
									dos.writeBytes("mv -f "
											+ shellQuote(srcDir + font.getBoldFileName()) + " "
											+ shellQuote(tarDir + font.getBoldFileName()) + "\n");

								dos.writeBytes("exit\n");
								dos.flush();
								process.waitFor();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// Dismisses the progress dialog once every font has been handled.
					handler.sendEmptyMessage(0);
				}
			});
			background.start();
		} else {
			// When the card is missing, the preference is reset to its previous value so it still
			// matches where the files are; the listener is off meanwhile, so the reset moves nothing.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			SharedPreferences.Editor edit = prefs.edit();
			// restores the fonts location preference
			edit.putBoolean(res.getString(R.string.pref_fontsLocation), !toExt);
			edit.commit();
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Defaults to true when the key is absent, so only the first launch sees true; setFirstRun
	 * writes false.
	 */
	private boolean isFirstRun() {
		return prefs.getBoolean("firstRun", true);
	}

	private void setFirstRun() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("firstRun", false);
		edit.commit();
	}

	/**
	 * These getters read a boolean preference whose key and fallback come from string resources,
	 * so the fallback matches the value seeded on first run.
	 */
	private boolean isPrefRefresh() {
		return prefs
				.getBoolean(
						res.getString(R.string.pref_refresh),
						Boolean.parseBoolean(res
								.getString(R.string.pref_refreshDefault)));
	}

	private boolean isPrefExternal() {
		return prefs.getBoolean(
				res.getString(R.string.pref_fontsLocation),
				Boolean.parseBoolean(res
						.getString(R.string.pref_fontsLocationDefault)));
	}

	private boolean isPrefRegular() {
		return prefs
				.getBoolean(
						res.getString(R.string.pref_boldBehaviour),
						Boolean.parseBoolean(res
								.getString(R.string.pref_boldBehaviourDefault)));
	}

	private boolean isPrefHasBold() {
		return prefs
				.getBoolean(
						res.getString(R.string.pref_hasBold),
						Boolean.parseBoolean(res
								.getString(R.string.pref_hasBoldDefault)));
	}

	/**
	 * Wraps the text in single quotes and replaces each embedded quote with '\'' (close, escaped
	 * quote, reopen), so it's becomes 'it'\''s' and the shell reads it as one literal word.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
