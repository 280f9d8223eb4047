/*
 * A list entry that reports which of two row kinds it is.
 */
package com.galsalio.indonesia.app.section.model;

public interface Item {

	public boolean isWether();

}
