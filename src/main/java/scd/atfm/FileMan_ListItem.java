/*
 * Holds the data for one file manager row: two text lines, an icon, a file type, a checked flag, a
 * skin value, the last bound position and a thumbnail flag. FileMan_ListAdapter reads these fields
 * when binding rows, writes the position on each bind, and its checkbox listener flips the checked
 * flag.
 */
package scd.atfm;

import android.graphics.drawable.Drawable;

/**
 * File manager list item class.
 */
public class FileMan_ListItem {

	private String text1;
	private String text2;
	private Drawable icon;
	/**
	 * In placeholder rows, a negative value hides the icon, 0 places it on the right, and anything
	 * else places it on the left.
	 */
	private int filetype;
	private boolean check;

	/**
	 * Written by the adapter on every getView, so it reflects the most recent bind only.
	 */
	private int position;
	/**
	 * Public because the adapter reads it directly. The five-argument constructor leaves it at 0,
	 * which gives the default palette.
	 */
	public int skin = 0;

	/**
	 * Starts false and changes only through thumbSet.
	 */
	private boolean thumb = false;

	/**
	 * Placeholder constructor: text2 stays null and check stays false.
	 */
	public FileMan_ListItem(String text, Drawable icon, int filetype, int skin) {

		this.text1 = text;
		this.icon = icon;
		this.filetype = filetype;
		this.skin = skin;
	}

	public FileMan_ListItem(String text1, String text2, Drawable icon, int filetype, boolean check) {

		this.text1 = text1;
		this.text2 = text2;
		this.icon = icon;
		this.filetype = filetype;
		this.check = check;
	}

	public FileMan_ListItem(String text1, String text2, Drawable icon, int filetype, boolean check, int skin) {

		this.text1 = text1;
		this.text2 = text2;
		this.icon = icon;
		this.filetype = filetype;
		this.check = check;
		this.skin = skin;
	}

	// Getters and setters
	public String getText1() {

		return text1;
	}

	public void setText1(String text) {

		this.text1 = text;
	}

	public String getText2() {

		return text2;
	}

	public void setText2(String text) {

		this.text2 = text;
	}

	public Drawable getIcon() {

		return icon;
	}

	public void setIcon(Drawable icon) {

		this.icon = icon;
	}

	public int getFiletype() {

		return filetype;
	}

	public void setFiletype(int filetype) {

		this.filetype = filetype;
	}

	public boolean getCheck() {

		return check;
	}

	public void setCheck(boolean check) {

		this.check = check;
	}

	public int getPosition() {

		return position;
	}

	public void setPosition(int index) {

		this.position = index;
	}

	public boolean isThumbSet() {

		return thumb;
	}

	public void thumbSet(boolean status) {

		this.thumb = status;
	}
}
