/*
 * Holds one font's display name, regular and bold file names, and the directory that contains
 * them.
 */
package com.jallatix.fontchanger;

public class Font {
	private String name;
	private String regular;
	private String bold;
	private String location;

	/**
	 * Location must be non-null. A trailing slash is added when missing, so "/sdcard/fonts"
	 * becomes "/sdcard/fonts/", ready for appending a file name.
	 */
	public Font(String Name, String Regular, String Bold, String Location) {
		name = Name;
		regular = Regular;
		if (Bold != null)
			bold = Bold;
		if (Location.endsWith("/") == false)
			location = Location.concat("/");
		else
			location = Location;
	}

	public String getName(){return name;}
	public String getRegularFileName(){return regular;}
	public String getBoldFileName(){return bold;}
	public String getLocation(){return location;}
	public void setLocation(String newPath){location = newPath;}
}
