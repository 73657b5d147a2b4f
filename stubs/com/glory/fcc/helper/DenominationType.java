// Stand-in for the cash machine vendor SDK: kind of a denomination.
package com.glory.fcc.helper;

public enum DenominationType {
	Coin,
	Note
}
