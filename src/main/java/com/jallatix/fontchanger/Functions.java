/*
 * Static helpers for the font changer: one reports whether external storage is mounted and warns
 * the user with a dialog when it is not; the other turns a font file's base name into a readable
 * display name, taken from a fixed table for four names and otherwise built by inserting capitals
 * and spaces according to character classes.
 */
package com.jallatix.fontchanger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

public class Functions {
	
	/**
	 * Returns true only when external storage is mounted. Otherwise it shows a dialog with
	 * the given message and returns false at once, without waiting for the user to dismiss it.
	 */
	public static boolean isExtPresent(Context ctx, String message){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
            //Report card absence
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Card not present")
     			   .setIcon(R.drawable.ic_dialog_alert)
     		       .setMessage(message)
     			   .setCancelable(true)
     			   .setNeutralButton("Continue", new DialogInterface.OnClickListener() {
     			       public void onClick(DialogInterface dialog, int id) {
     			            // The caller already has false by now, so the button only dismisses
     			            // the dialog.
     			            dialog.cancel();
     			       }
     			   });
     		AlertDialog alert = builder.create();
     		alert.show();
			return false;
		}
	}
	
	/**
	 * A null filename throws from equals; an empty one skips the loop and returns an empty string.
	 * For example, "arialBold" becomes "Arial Bold", because 'a' is capitalised and a space goes
	 * before 'B', which follows a lowercase letter.
	 */
	public static String getNameFromFile(String filename) {
		boolean lastSpaceAdded = false;
		String name = "";
		
		if (filename.equals("tahoma")) {
			name = "Tahoma";
		}
		else if (filename.equals("times")) {
			name = "Times New Roman";
		}
		else if (filename.equals("trebuc")) {
			name = "Trebuchet MS";
		}
		else if (filename.equals("verdana")) {
			name = "Verdana";
		}
		else {
			for (int i = 0; i < filename.length(); i++) {
				char c;
				
				if (i == 0 && Character.isLowerCase(filename.charAt(i)))
					c = Character.toUpperCase(filename.charAt(0));
				else if ( i != 0 && Character.isUpperCase(filename.charAt(i)) && Character.isLowerCase(filename.charAt(i-1))) {
					name += " ";
					c = filename.charAt(i);
				}
				else if (i + 1 < filename.length() && Character.isUpperCase(filename.charAt(i)) && Character.isUpperCase(filename.charAt(i+1)))
					c = filename.charAt(i);
				else if (i + 1 < filename.length() && Character.isLetter(filename.charAt(i)) && !Character.isLetter(filename.charAt(i+1)) && !Character.isWhitespace(filename.charAt(i+1))) {
					c = filename.charAt(i);
					lastSpaceAdded = true;
				}
				else if (i + 1 < filename.length() && !Character.isLetter(filename.charAt(i)) && !Character.isWhitespace(filename.charAt(i)) && Character.isLetter(filename.charAt(i+1))) {
					c = filename.charAt(i);
					lastSpaceAdded = true;
				}
				else if (i != 0 && i+1 <filename.length() && Character.isUpperCase(filename.charAt(i)) && Character.isUpperCase(filename.charAt(i-1)) && Character.isLowerCase(filename.charAt(i+1))) {
					name += " ";
					c = filename.charAt(i);
				}
				else
					c = filename.charAt(i);
	
				name = name + c;
				// The queued space goes after the current character and the flag resets, so each
				// boundary adds exactly one space.
				if (lastSpaceAdded) { name = name + " "; lastSpaceAdded = false; }
			}
		}
		return name;
	}
}
