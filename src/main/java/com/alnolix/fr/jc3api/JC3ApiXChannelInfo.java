/*
 * Carries a payment's optional sale reference ID and payment ID between a command's extended TLV
 * tags and a list of tag values. fromTlvTags reads both, and toTlvTags writes back only the fields
 * that are set, so an absent value stays absent.
 */
package com.alnolix.fr.jc3api;

import java.util.ArrayList;
import java.util.List;

/**
 * Cross-channel data of a payment (sale reference ID and payment ID), sent as TLV tags.
 */
public class JC3ApiXChannelInfo
{
	/**
	 * Null means the tag is absent, and toTlvTags then emits nothing for it.
	 */
	protected String saleReferenceID_;
	protected String paymentID_;

	public JC3ApiXChannelInfo()
	{
	}

	/**
	 * Only the sale reference is set here, so toTlvTags on the result yields a single tag.
	 */
	public static JC3ApiXChannelInfo getSaleReferenceIDInstance(final String saleReferenceID)
	{
		JC3ApiXChannelInfo info = new JC3ApiXChannelInfo();
		info.setSaleReferenceID(saleReferenceID);
		return info;
	}

	/** The cross-channel tags of a command, or null when it holds none. */
	public static JC3ApiXChannelInfo fromTlvTags(final JC3ApiC3CmdeExt cmde)
	{
		String saleReferenceID = cmde.getExtendedTag(JC3ApiC3Tags.C3TAG_XCH_SALE_REFERENCE_ID.getTag());
		String paymentID = cmde.getExtendedTag(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID.getTag());
		// If just one of the two tags is present, the object is still built and the other field
		// stays null.
		if (saleReferenceID == null && paymentID == null)
			return null;
		JC3ApiXChannelInfo info = new JC3ApiXChannelInfo();
		info.setSaleReferenceID(saleReferenceID);
		info.setPaymentID(paymentID);
		return info;
	}

	public String getSaleReferenceID()
	{
		return saleReferenceID_;
	}

	public void setSaleReferenceID(final String saleReferenceID)
	{
		saleReferenceID_ = saleReferenceID;
	}

	public String getPaymentID()
	{
		return paymentID_;
	}

	public void setPaymentID(final String paymentID)
	{
		paymentID_ = paymentID;
	}

	public List<JC3ApiC3TagValue> toTlvTags()
	{
		List<JC3ApiC3TagValue> tags = new ArrayList<JC3ApiC3TagValue>();
		// The sale reference tag always comes before the payment ID tag, and the list is empty
		// when neither is set.
		if (saleReferenceID_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_SALE_REFERENCE_ID, saleReferenceID_));
		if (paymentID_ != null) tags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, paymentID_));
		return tags;
	}

	@Override
	public String toString()
	{
		return "Sale reference ID : " + saleReferenceID_ + ", Payment ID : " + paymentID_;
	}
}
