/*
 * Opens and closes the C3 transport through a JC3ApiCommsPlugin rather than a connector.
 * createC3Connection asks the plugin for a connection with the connect string, connect timeout,
 * parameters and logger, then sets its timeouts; destroyC3Connection hands the connection back to
 * the plugin.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.fr.jc3api.plugin.JC3ApiCommsPlugin;

import org.apache.log4j.Logger;

/**
 * C3 connection opened through a communications plugin instead of a jcomm connector.
 */
public class JC3ApiC3ConnectionPlugin extends JC3ApiC3Connection {
    protected final JC3ApiCommsPlugin plugin_;
    protected final JC3ApiParams params_;

    public JC3ApiC3ConnectionPlugin(String connectStr, long connectTo, long operationTo,
            JC3ApiCommsPlugin plugin, JC3ApiParams params, Logger logger) {
        super(connectStr, connectTo, operationTo, logger);
        plugin_ = plugin;
        params_ = params;
    }

    @Override
    public void createC3Connection() throws CommException {
        // Calling create again while a connection is held does nothing.
        if (connection_ != null)
            return;
        logger_.info("Creating plugin connection `" + connectStr_ + "' ...");
        connection_ = plugin_.connect(connectStr_, connectTo_, params_, logger_);
        // The operation timeout bounds a whole read, while the per-byte read limit and both write
        // limits are fixed values.
        connection_.setReadTimeouts(operationTo_, 1000);
        connection_.setWriteTimeouts(5000, 1000);
    }

    @Override
    public void destroyC3Connection() throws CommException {
        if (connection_ != null) {
            plugin_.disconnect(connection_);
            // Clearing the field lets a later create open a new connection instead of returning
            // early.
            connection_ = null;
        }
    }
}
