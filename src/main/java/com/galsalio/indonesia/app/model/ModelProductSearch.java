/*
 * Holds one product-search result as four strings set in the constructor and read through getters;
 * cost is kept as text, not as a number.
 */
package com.galsalio.indonesia.app.model;

public class ModelProductSearch {
	String id, img_src, code, cost;

	public ModelProductSearch(String id, String img_src, String code, String cost) {
		this.id = id;
		this.img_src = img_src;
		this.code = code;
		this.cost = cost;
	}

	public String getId() {
		return id;
	}

	public String getImg_src() {
		return img_src;
	}

	public String getCode() {
		return code;
	}

	public String getCost() {
		return cost;
	}
}
