package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** Answer of the POS to a discount callback: the discounted price. */
public class JsonCallbackResponseDiscount extends JsonCallback {
	@SerializedName("DISCOUNT_PRICE")
	private String discountPrice;

	public String getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(String discountPrice) {
		this.discountPrice = discountPrice;
	}

	public JsonCallbackResponseDiscount(String discountPrice) {
		this.discountPrice = discountPrice;
	}
}
