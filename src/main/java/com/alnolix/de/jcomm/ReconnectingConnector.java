/*
 * Wraps each lower connection so that a read or write that fails because the peer closed or
 * aborted is retried once over a freshly connected and established lower connection. Reconnecting
 * does the swap: it opens the new connection, installs it as the decorated one and disconnects the
 * replacement it displaced. The decorator base releases the first lower connection, while later
 * ones are held in replacements_ and released when this connector disconnects the wrapper.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.Vector;

/**
 * Connector of "recona:<connector>": when the peer closes or aborts a connection, the next read
 * or write connects the lower connector again and goes on over the new connection.
 */
public class ReconnectingConnector extends ConnectorDecorator
{
    public ReconnectingConnector(Connector lower) throws CommException
    {
        super(lower);
        name_ = "ReconnectingConnector(" + lower.getName() + ")";
    }

    @Override
    public synchronized void destroy() throws CommException
    {
        disconnectAll();
        super.destroy();
    }

    @Override
    protected Connection createDecoratedConnection(Connection lower) throws CommException
    {
        return new Reconnecting(lower);
    }

    @Override
    protected void doDisconnect(Connection conn) throws CommException
    {
        ((Reconnecting) conn).releaseReplacements();
    }

    class Reconnecting extends ConnectionDecorator
    {
        // lower connections opened after the first one; the first is released by the decorator
        private final Vector<Connection> replacements_ = new Vector<Connection>();

        Reconnecting(Connection lower)
        {
            super(lower);
        }

        /**
         * The fresh connection is connected and established before anything else changes, so if
         * either step throws, the old connection stays installed and the list is untouched. The
         * list never holds more than one entry: the previous replacement is swapped out and
         * disconnected. When the failing connection is the first one, the list is empty, and that
         * connection is left for the decorator to release.
         */
        private void reconnect() throws CommException
        {
            Connection fresh = getConnector().connect();
            fresh.establish();
            Connection failed = replacements_.isEmpty() ? null : replacements_.remove(replacements_.size() - 1);
            replacements_.add(fresh);
            setConnection(fresh);
            if (failed != null) {
                getConnector().disconnect(failed);
            }
        }

        void releaseReplacements() throws CommException
        {
            for (Connection c : replacements_) {
                getConnector().disconnect(c);
            }
            // The list is cleared so that a second call does not disconnect the same connections
            // again.
            replacements_.clear();
        }

        @Override
        protected int doWrite(byte[] buf) throws CommException
        {
            try {
                // Only one retry is made: if the new connection fails as well, the exception
                // reaches the caller.
                return super.doWrite(buf);
            } catch (ConnectionClosedByPeerException | ConnectionAbortedByPeerException e) {
                reconnect();
                return super.doWrite(buf);
            }
        }

        @Override
        protected int doRead(byte[] buf, int len) throws CommException
        {
            try {
                return super.doRead(buf, len);
            } catch (ConnectionClosedByPeerException | ConnectionAbortedByPeerException e) {
                reconnect();
                return super.doRead(buf, len);
            }
        }

        @Override
        protected void doClear() throws CommException
        {
        }

        @Override
        protected void doHandleMessage(String type, String subject, ByteBuffer in, ByteBuffer out) throws CommException
        {
        }
    }
}
