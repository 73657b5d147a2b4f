/*
 * Copies extended tags between ExtTag arrays and a JC3ApiC3Frame in both directions, and reads the
 * @SerializedName value of enum constants. extTagsToC3Frame writes tags into a frame, skipping
 * filtered names and tags already set, and splits values into chunks of at most 99 characters.
 * extTagsFromC3Frame joins each tag's chunks back into one value.
 */
package com.alnolix.fr.jsonc3api;

import com.google.gson.annotations.SerializedName;
import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3Frame;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiC3Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Utils {

	/**
	 * Tag names dropped when writing into a command frame; comparison is an exact, case-sensitive
	 * equals.
	 */
	private static String[] C3CMDE_TAGS_FILTER = {"B", "zho", "zhn"}; // Extended tags to ignore when sending a C3 command to device
	/**
	 * Empty, so a response frame keeps every tag.
	 */
	private static String[] C3RSPN_TAGS_FILTER = {}; // Extended tags to ignore when sending a C3 response to device

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	public static String getSerializedName(final Enum<?> EN) {
		String name = null;
	    try {
	        // Enum constants are public static fields, so getField finds the constant by name; the
	        // result is null when it has no @SerializedName annotation.
	        SerializedName item = EN.getClass().getField(EN.name()).getAnnotation(SerializedName.class);
	        if(item != null) name = item.value();
	    } catch (NoSuchFieldException e) { /* DO NOTHING */ }
	    return name;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	private static boolean filterTag(final ExtTag TAG, final JC3ApiC3Frame FRAME) {
		String[] filter = null;
		// Frames that are neither commands nor responses are never filtered.
		if (FRAME instanceof JC3ApiC3Cmde) {
			filter = C3CMDE_TAGS_FILTER;
		} else if (FRAME instanceof JC3ApiC3Rspn) {
			filter = C3RSPN_TAGS_FILTER;
		} else {
			return false;
		}
		boolean found = false;
		for (int i = 0; (i < filter.length) && (!found); i++) {
			if (TAG.getTag().equals(filter[i])) {
				found = true;
			}
		}
		return found;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	
	public static JC3ApiC3Frame extTagsToC3Frame(final ExtTag[] EXT_TAGS, final JC3ApiC3Frame FRAME, final Logger LOGGER) {

		// Returns null, not the frame, when either argument is null.
		if ((EXT_TAGS == null) || (FRAME == null)) {
			return null;
		}

		for (ExtTag t : EXT_TAGS) {

			// Ignore certain kinds of tags

			if (filterTag(t, FRAME)) {
				if (LOGGER != null) {
					LOGGER.warn("Skipping tag `" + t.getTag() + "' (filtered out)");
				}
				continue;
			}

			// A tag already set in the frame keeps its value; an ExtTag never overwrites it.
			String   value = FRAME.getExtendedTag(t.getTag());
			if (value != null) {
				if (LOGGER != null) {
					LOGGER.warn("Skipping tag `" + t.getTag() + "' (already present and set to `" + value + "')");
				}
				continue;
			}

			String tagValue = t.getValue();

			// Split the value into chunks of at most 99 characters
			do {
				// Example: a 250-character value gives three setExtendedTag calls of 99, 99 and 52
				// characters; an empty value still makes one call with an empty string, because
				// the loop body runs before the test.
				int len = (tagValue.length() > 99) ? 99 : tagValue.length();
				FRAME.setExtendedTag(t.getTag(), tagValue.substring(0, len));
				tagValue = tagValue.substring(len);
			} while (tagValue.length() > 0);
		}

		return FRAME;

	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	public static ExtTag[] extTagsFromC3Frame(final JC3ApiC3Frame FRAME, final Logger LOGGER) {

		ExtTag[] extTags = null;

		if (FRAME == null) {
			return extTags;
		}

		List<ExtTag> tags = new ArrayList<ExtTag>();

		Map<String, String[]> tagMap = FRAME.getExtendedTags();

		if ((tagMap != null) && (tagMap.size() > 0)) {
			for (String tag : tagMap.keySet()) {
				String[] value = tagMap.get(tag);
				int      l     = value.length;
				// The chunks are concatenated in array order, which undoes the 99-character split
				// made when writing.
				String   v     = "";
				for (int i = 0; i < l; i++) {
					v += value[i];
				}
				// The label comes from JC3ApiC3Tags when the tag name is known there, otherwise it
				// is null.
				JC3ApiC3Tags t = JC3ApiC3Tags.findTag(tag);
				tags.add(new ExtTag(tag, v, (t != null) ? t.getLabel() : null));
			}
		}

		// An absent or empty tag map gives null rather than an empty array.
		if (tags.size() > 0) {
			extTags = tags.toArray(new ExtTag[0]);
		}

		return extTags;

	}

}
