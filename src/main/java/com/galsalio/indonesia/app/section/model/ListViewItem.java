/*
 * A plain list entry holding a title and an int image value. Its isWether always returns false.
 */
package com.galsalio.indonesia.app.section.model;

public class ListViewItem implements Item {
	public final String name;
	public final int image_path;

	public ListViewItem(String title, int Image_path) {
		name = title;
		image_path = Image_path;
	}

	public boolean isWether() {
		return false;
	}

	public int getImage_path() {
		return image_path;
	}
}
