package com.alnolix.fr.jc3api.plugin;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

/**
 * A communications plugin named by the "jc3api.c3net.commsplugin" parameter: it opens the
 * transport connection to C3NET in place of the jcomm connectors. The user's class extends it
 * and has a public no-argument constructor.
 */
public abstract class JC3ApiCommsPlugin {

    /** Opens and establishes a connection to the address within connectTimeout ms. */
    public abstract Connection connect(String address, long connectTimeout, JC3ApiParams params, Logger logger) throws CommException;

    /** Closes a connection opened by connect. */
    public abstract void disconnect(Connection connection) throws CommException;
}
