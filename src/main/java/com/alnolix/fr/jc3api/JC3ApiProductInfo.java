package com.alnolix.fr.jc3api;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of the order<br/>
 * <p>
 * If saleItemContainer_ = true<br>
 * the item carries the fields "ProductType", "ProductId",<br/>
 * "UnitPrice", "Quantity", "DiscountAmount", "ItemAmount", "MinorUnit"<br/>
 * and "UnitOfMeasure"<br/>
 * </p>
 * <p>
 * If saleItemContainer_ = false<br>
 * the item carries only the product label<br>
 * </p>
 */
public class JC3ApiProductInfo
{
	/**
	 * If the value saleItemContainer_ is set to true, the {@link JC3ApiProductInfo} is aware of the other fields.<br>
	 * If it is set to false, the other values should be ignored
	 */
	protected boolean saleItemContainer_ = true;
	/** Product type */
	protected String productType_;
	/** Product ID */
	protected String productID_;
	/** Unit price */
	protected String unitPrice_;
	/** Minor unit */
	protected MinorUnits minorUnit_;
	/** Quantity */
	protected String quantity_;
	/** Item amount */
	protected String itemAmount_;
	/** Discount amount */
	protected String discountAmount_;
	/** product label */
	protected String productLabel_;
	/** Unit of measure */
	protected UnitOfMeasures unitOfMeasure_;
	/** TLV tags built from the values set on this item */
	protected List<JC3ApiC3TagValue> tlvTags_ = new ArrayList<JC3ApiC3TagValue>();

	public JC3ApiProductInfo()
	{

	}

	/**
	 * This method allows the merchant to create an order item with only the product label<br>
	 * In this case saleItemContainer_ is automatically set to false<br>
	 * @param label The product label to set
	 * @return A new {@link JC3ApiProductInfo} which contains only the product label
	 */
	public static JC3ApiProductInfo getProductLabelInstance(final String label)
	{
		JC3ApiProductInfo productInfo = new JC3ApiProductInfo();
		productInfo.setProductLabel(label);
		// The flag is set after the label and does not touch tlvTags_, so the item still carries
		// the product label tag.
		productInfo.setSaleItemContainer(false);
		return productInfo;
	}

	private void append(final StringBuilder sb, final String msg)
	{
		// The separator goes only between entries, never before the first.
		if (sb.length() > 0)
		{
			sb.append(", ");
		}
		sb.append(msg);
	}

	@Override
	public String toString()
	{
		// Lists only non-null fields, joined by ", ", e.g. "Product ID : 42, Quantity : 3". An
		// empty item gives "".
		StringBuilder sb = new StringBuilder();

		if (productType_ != null) append(sb, "Product type : " + productType_);
		if (productID_ != null) append(sb, "Product ID : " + productID_);
		if (productLabel_ != null) append(sb, "Product label : " + productLabel_);
		if (itemAmount_ != null) append(sb, "Item amount : " + itemAmount_);
		if (discountAmount_ != null) append(sb, "Discount amount : " + discountAmount_);
		if (unitPrice_ != null) append(sb, "Unit price : " + unitPrice_);
		if (minorUnit_ != null) append(sb, "Minor unit : " + minorUnit_.getValue() + " (" + minorUnit_.getLabel() + ")");
		if (quantity_ != null) append(sb, "Quantity : " + quantity_);
		if (unitOfMeasure_ != null) append(sb, "Unit of measure : " + unitOfMeasure_.getValue() + " (" + unitOfMeasure_.getLabel() + ")");

		return sb.toString();
	}

	/**
	 * Return the values formatted as TLV
	 *
	 * @return List of <TAG,VALUE>
	 */
	public List<JC3ApiC3TagValue> toTlvTags()
	{
	    // Returns the internal list itself, so changes made by the caller alter this item's tags.
	    // The list holds only the setters' calls, in the order of each tag's latest set.
	    return tlvTags_;
	}
	
	/**
	 * Keeps at most one entry per tag: an existing entry is removed before the new one is added,
	 * so a re-set tag moves to the end of the list. A null value only removes it, so passing null
	 * clears the tag.
	 */
	private void addTlvTag(JC3ApiC3Tags tag, String value)
	{
        // remove the value if it is already present in the list
        for(JC3ApiC3TagValue tagValue : tlvTags_)
        {
            if (tagValue.getTag() == tag)
            {
                // The break right after the removal is required, because continuing the for-each
                // loop after changing the list would throw ConcurrentModificationException.
                tlvTags_.remove(tagValue);
                break;
            }
        }
        
        // Add the value if it is different from null
        if (value != null)
        {
            tlvTags_.add(new JC3ApiC3TagValue(tag,value));
        }
	}
	
	public boolean getSaleItemContainer()
	{
		return saleItemContainer_;
	}

	/**
	 * Changes only the flag. Tags already added by the setters stay in tlvTags_ whatever the
	 * value.
	 */
	public void setSaleItemContainer(boolean saleItemContainer)
	{
		this.saleItemContainer_ = saleItemContainer;
	}

	public String getProductType()
	{
		return productType_;
	}

	public void setProductType(String productType)
	{
		this.productType_ = productType;
        addTlvTag(JC3ApiC3Tags.C3TAG_PRODUCT_TYPE, productType);
	}

	public String getProductID()
	{
		return productID_;
	}

	public void setProductID(String productID)
	{
		this.productID_ = productID;
        addTlvTag(JC3ApiC3Tags.C3TAG_PRODUCT_ID, productID);
	}

	public String getUnitPrice()
	{
		return unitPrice_;
	}

	public void setUnitPrice(String unitPrice)
	{
		this.unitPrice_ = unitPrice;
        addTlvTag(JC3ApiC3Tags.C3TAG_UNIT_PRICE, unitPrice);
	}

	public MinorUnits getMinorUnit()
	{
		return minorUnit_;
	}

	public void setMinorUnit(MinorUnits minorUnit)
	{
		this.minorUnit_ = minorUnit;
		// The tag carries the code rather than the label, e.g. "1" for THREE_DECIMALS. Null clears
		// the tag.
		addTlvTag(JC3ApiC3Tags.C3TAG_MINOR_UNIT, ((minorUnit != null) ? minorUnit.getValue() : null));
	}

	public String getQuantity()
	{
		return quantity_;
	}

	public void setQuantity(String quantity)
	{
		this.quantity_ = quantity;
        addTlvTag(JC3ApiC3Tags.C3TAG_QUANTITY, quantity);
	}

	public String getItemAmount()
	{
		return itemAmount_;
	}

	public void setItemAmount(String itemAmount)
	{
		this.itemAmount_ = itemAmount;
        addTlvTag(JC3ApiC3Tags.C3TAG_ITEM_AMOUNT, itemAmount);
	}

	public String getDiscountAmount()
	{
		return discountAmount_;
	}

	public void setDiscountAmount(String discountAmount)
	{
		this.discountAmount_ = discountAmount;
        addTlvTag(JC3ApiC3Tags.C3TAG_DISCOUNT_AMOUNT, discountAmount);
	}

	public String getProductLabel()
	{
		return productLabel_;
	}

	public void setProductLabel(String productLabel)
	{
		this.productLabel_ = productLabel;
        addTlvTag(JC3ApiC3Tags.C3TAG_PRODUCT_LABEL, productLabel);
	}

	public UnitOfMeasures getUnitOfMeasure()
	{
		return unitOfMeasure_;
	}

	public void setUnitOfMeasure(UnitOfMeasures unitOfMeasure)
	{
		this.unitOfMeasure_ = unitOfMeasure;
		// The tag carries the one-character code, e.g. "9" for KILOGRAM or "U" for TOTALITEMS.
		addTlvTag(JC3ApiC3Tags.C3TAG_UNIT_OF_MEASURE,((unitOfMeasure != null) ? unitOfMeasure.getValue() : null));
	}

	public enum UnitOfMeasures
	{
		MILLILITER("1", "Milliliter"),
		CENTILITER("2", "Centiliter"),
		DECILITER("3", "Deciliter"),
		LITER("4", "Liter"),
		MILLIGRAM("5", "Milligram"),
		CENTIGRAM("6", "Centigram"),
		DECIGRAM("7", "Decigram"),
		GRAM("8", "Gram"),
		KILOGRAM("9", "Kilogram"),
		TOTALITEMS("U", "Total number of items"),
		NONE("0", "None");


		private String value_;
		private String label_;

		UnitOfMeasures(final String value, final String label)
		{
			this.value_ = value;
			this.label_ = label;
		}

		public String getValue()
		{
			return value_;
		}

		public String getLabel()
		{
			return label_;
		}

		/**
		 * Returns null for an unknown code. A null argument also gives null, since equals is
		 * called on the constant's code.
		 */
		public static UnitOfMeasures findUnitOfMeasure(final String value)
		{
			for (UnitOfMeasures unit : UnitOfMeasures.values())
			{
				if (unit.getValue().equals(value)) return unit;
			}
			return null;
		}
	}

	public enum MinorUnits
	{
		TWO_DECIMALS("0", "2 decimals"),
		THREE_DECIMALS("1", "3 decimals");

		private String value_;
		private String label_;

		MinorUnits(final String value, final String label)
		{
			this.value_ = value;
			this.label_ = label;
		}

		public String getValue()
		{
			return value_;
		}

		public String getLabel()
		{
			return label_;
		}

		/**
		 * Returns null for an unknown or null code, as findUnitOfMeasure does.
		 */
		public static MinorUnits findMinorUnit(final String value)
        {
            for (MinorUnits unit : MinorUnits.values())
            {
                if (unit.getValue().equals(value)) return unit;
            }
            return null;
        }
	}

}
