/*
 * One instalment of a schedule: its date, its total, and its purchase, interest and fee amounts.
 */
package fr.zalritia.core.marketPlace.payment;

import java.math.BigDecimal;
import java.util.Date;

public abstract class Echeance {

	public Date date;
	public BigDecimal total;
	public BigDecimal purchase;
	public BigDecimal interest;
	public BigDecimal fee;

}
