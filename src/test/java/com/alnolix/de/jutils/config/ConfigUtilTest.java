/*
 * Checks that ConfigUtil.getString returns the stored value for a present key and the given
 * default for an absent one.
 */
package com.alnolix.de.jutils.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;
import org.junit.Test;

public class ConfigUtilTest {

    @Test
    public void missingStringKeyGivesTheDefault() {
        Properties props = new Properties();
        props.setProperty("port", "9599");
        assertEquals("9599", ConfigUtil.getString(props, "port", "1"));
        assertEquals("1", ConfigUtil.getString(props, "host", "1"));
    }
}
