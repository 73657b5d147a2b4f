/*
 * Holds one extension tag as three mutable strings: a tag, its value and a label.
 */
package com.alnolix.fr.jsonc3api;

public class ExtTag {

	String tag;
	String val;
	String lbl;
	
	/**
	 * Assigns through the setters, so a subclass that overrides them also sees the constructor's
	 * values.
	 */
	public ExtTag(String tag, String val, String lbl) {
		setTag(tag);
		setValue(val);
		setLabel(lbl);
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getValue() {
		return val;
	}

	public void setValue(String val) {
		this.val = val;
	}

	public String getLabel() {
		return lbl;
	}

	public void setLabel(String lbl) {
		this.lbl = lbl;
	}
}
