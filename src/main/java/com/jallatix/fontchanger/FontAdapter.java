package com.jallatix.fontchanger;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontAdapter extends ArrayAdapter<Font> {
	private LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public FontAdapter(Context context, int textViewResourceId, List<Font> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null)
			v = vi.inflate(R.layout.main_row, null);

		Font temp = null;
		try {
			temp = getItem(position);
		} catch (IndexOutOfBoundsException e) {
			// Item may be missing while the list is being changed; try again until it is found
			do {
				try {
					temp = getItem(position);
				} catch (IndexOutOfBoundsException innerEx) {}
			} while (temp == null);
		}

		if (temp != null) {
			TextView tt = (TextView)v.findViewById(R.id.main_row_toptext);
			if (tt != null)
				tt.setText(temp.getName());

			TextView bt = (TextView)v.findViewById(R.id.main_row_bottomtext);
			if (bt != null) {
				bt.setText("The quick brown fox jumps over the lazy dog");

				// If the file cannot be loaded from the font's own location, "/data/local/fonts/"
				// is tried with the same file name. A failure there is not caught.
				try {
					bt.setTypeface(Typeface.createFromFile(temp.getLocation() + temp.getRegularFileName()));
				} catch (Exception e) {
					bt.setTypeface(Typeface.createFromFile("/data/local/fonts/" + temp.getRegularFileName()));
				}

				bt.setTextSize(18f);
			}
		}

		return v;
	}
}
