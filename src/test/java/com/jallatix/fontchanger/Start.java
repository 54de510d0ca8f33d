package com.jallatix.fontchanger;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (run by name, see README.md): starts FontChanger as the launcher does, lets the
 * scan end and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		FontChanger activity = Robolectric.buildActivity(FontChanger.class).setup().get();
		Device.settle(activity);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Font font = (Font) list.getItemAtPosition(i);
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.main_row_toptext);
			System.out.println(name.getText() + (font.getBoldFileName() != null ? " (with bold)" : "")
					+ " - " + font.getLocation() + font.getRegularFileName());
		}
		System.out.println(ShadowToast.getTextOfLatestToast());
	}
}
