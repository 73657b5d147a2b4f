package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** Callback announcing a discount allocation (the amounts as the terminal sends them). */
public class JsonCallbackDiscount extends JsonCallback {
	@SerializedName("DISCOUNT_ALLOCATION")
	private java.util.Map<String, String> discountAllocation;

	public java.util.Map<String, String> getDiscountAllocation() {
		return discountAllocation;
	}

	public void setDiscountAllocation(java.util.Map<String, String> discountAllocation) {
		this.discountAllocation = discountAllocation;
	}

}
