// Stand-in for the cash machine vendor SDK: a denomination (face value) and a count of pieces.
package com.glory.fcc.helper;

public class DenominationDetail {
	public String denominationValue;
	public int quantity;
	public DenominationType type;

	public DenominationDetail(String denominationValue, int quantity, DenominationType type) {
		this.denominationValue = denominationValue;
		this.quantity = quantity;
		this.type = type;
	}
}
