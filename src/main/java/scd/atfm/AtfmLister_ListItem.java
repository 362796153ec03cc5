/*
 * Holds one row of a result list: two texts and two drawables given to the constructor and read
 * back by the getters, plus a public skin number and a position that a caller sets after
 * construction.
 */
package scd.atfm;

import android.graphics.drawable.Drawable;

/**
 * Search result list item class.
 */
public class AtfmLister_ListItem {

	private String text;
	private String text2;
	private Drawable icon;
	private Drawable icon2;

	private int position;
	public int skin = 0;

	public AtfmLister_ListItem(String text, String text2, Drawable icon, Drawable icon2, int skin) {

		this.text = text;
		this.text2 = text2;
		this.icon = icon;
		this.icon2 = icon2;
		this.skin = skin;
	}

	// Getters and setters
	public String getText() {

		return text;
	}

	public String getText2() {

		return text2;
	}

	public Drawable getIcon() {

		return icon;
	}

	public Drawable getIcon2() {

		return icon2;
	}

	public void setPosition(int index) {

		this.position = index;
	}
}
