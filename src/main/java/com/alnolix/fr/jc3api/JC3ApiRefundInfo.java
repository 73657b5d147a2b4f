/*
 * Collects optional data about the transaction a refund refers to, each field set only by its
 * setter, and turns that data into C3 TLV tag values for the refund command. toTlvTags emits a tag
 * only for a field that was set, always in this order: STAN, date and time, acquirer,
 * authorization number, amount. Nothing is checked or formatted here.
 */
package com.alnolix.fr.jc3api;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of the original transaction of a refund, sent as the "original ..." TLV tags.
 */
public class JC3ApiRefundInfo
{
	protected String originalStan_;
	protected String originalDateTime_;
	protected String originalAcquirerId_;
	protected String originalAuthorizationNumber_;
	protected String originalAmount_;

	public void setOriginalStan(String stan) { originalStan_ = stan; }
	/**
	 * Values are stored exactly as given; only the parameter names state the expected layouts.
	 */
	public void setOriginalDateTime(String yyyymmddhhmmss) { originalDateTime_ = yyyymmddhhmmss; }
	public void setOriginalAcquirerId(String acquirerId) { originalAcquirerId_ = acquirerId; }
	public void setOriginalAuthorizationNumber(String authorizationNumber) { originalAuthorizationNumber_ = authorizationNumber; }
	public void setOriginalAmount(String amountN12) { originalAmount_ = amountN12; }

	public List<JC3ApiC3TagValue> toTlvTags()
	{
		// A fresh list is built on each call; when nothing is set, it is empty rather than null.
		List<JC3ApiC3TagValue> tags = new ArrayList<JC3ApiC3TagValue>();
		if (originalStan_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ORIGINAL_SYSTEM_TRACE_AUDIT_NUMBER, originalStan_));
		if (originalDateTime_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ORIGINAL_DATE_AND_TIME, originalDateTime_));
		if (originalAcquirerId_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ORIGINAL_ACQUIRING_INSTITUTION_IDENTIFICATION_CODE, originalAcquirerId_));
		if (originalAuthorizationNumber_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ORIGINAL_AUTHORIZATION_NUMBER, originalAuthorizationNumber_));
		if (originalAmount_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ORIGINAL_TRANSACTION_AMOUNT, originalAmount_));
		return tags;
	}

	@Override
	public String toString()
	{
		// Fields that were never set print as null.
		return "Original STAN : " + originalStan_ + ", date : " + originalDateTime_ + ", acquirer : " + originalAcquirerId_
				+ ", authorization : " + originalAuthorizationNumber_ + ", amount : " + originalAmount_;
	}
}
