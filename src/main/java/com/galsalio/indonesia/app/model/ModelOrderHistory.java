/*
 * Holds one order-history row as five strings set once in the constructor. There are no setters,
 * and the fields are package-private, so only code in this package could change a row after it is
 * built.
 */
package com.galsalio.indonesia.app.model;

public class ModelOrderHistory {
	String img_url, recipient, delivery_status, order_id, item_no;

	public ModelOrderHistory(String img_url, String recipient, String delivery_status, String order_id, String item_no) {
		this.img_url = img_url;
		this.recipient = recipient;
		this.delivery_status = delivery_status;
		this.order_id = order_id;
		this.item_no = item_no;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getDelivery_status() {
		return delivery_status;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getItem_no() {
		return item_no;
	}
}
