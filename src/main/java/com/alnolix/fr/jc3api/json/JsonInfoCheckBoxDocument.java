/*
 * Document element of an info check box command: a title and a text, written under the keys Title
 * and Text.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonInfoCheckBoxDocument {
	@SerializedName("Title")
	private String title;

	@SerializedName("Text")
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
