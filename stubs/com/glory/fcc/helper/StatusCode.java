// Stand-in for the cash machine vendor SDK: states reported by the machine.
package com.glory.fcc.helper;

public enum StatusCode {
	Idle,
	WaitingCashInsertion,
	Counting,
	Dispensing,
	WaitingInventory,
	CancelingDeposit,
	CancelingCashin
}
