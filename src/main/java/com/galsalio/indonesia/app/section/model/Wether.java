/*
 * A list entry with a string title and an int subtitle. Its isWether always returns true.
 */
package com.galsalio.indonesia.app.section.model;

public class Wether implements Item {

	public final int subtitle;
	public final String title;

	public Wether(String title, int subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	public boolean isWether() {
		return true;
	}

}
