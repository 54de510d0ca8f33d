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
	private LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public FontAdapter(Context context, int textViewResourceId, List<Font> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null)
			v = inflater.inflate(R.layout.main_row, null);

		Font font = null;
		try {
			font = getItem(position);
		} catch (IndexOutOfBoundsException e) {
			// Item may be missing while the list is being changed; try again until it is found
			do {
				try {
					font = getItem(position);
				} catch (IndexOutOfBoundsException innerEx) {}
			} while (font == null);
		}

		if (font != null) {
			TextView topText = v.findViewById(R.id.main_row_toptext);
			if (topText != null)
				topText.setText(font.getName());

			TextView bottomText = v.findViewById(R.id.main_row_bottomtext);
			if (bottomText != null) {
				bottomText.setText("The quick brown fox jumps over the lazy dog");

				// If the file cannot be loaded from the font's own location, FontChanger.DIR is
				// tried with the same file name. A failure there is not caught.
				try {
					bottomText.setTypeface(Typeface.createFromFile(font.getLocation() + font.getRegularFileName()));
				} catch (Exception e) {
					bottomText.setTypeface(Typeface.createFromFile(FontChanger.DIR + font.getRegularFileName()));
				}

				bottomText.setTextSize(18f);
			}
		}

		return v;
	}
}
