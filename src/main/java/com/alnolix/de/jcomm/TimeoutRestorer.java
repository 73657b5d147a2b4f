package com.alnolix.de.jcomm;

/**
 * Saves the read and write timeouts of a connection when created; restore() puts them back.
 */
class TimeoutRestorer
{
    private final Connection connection_;
    private final long totalRead_, byteRead_, totalWrite_, byteWrite_;

    public TimeoutRestorer(Connection connection) throws CommException
    {
        connection_ = connection;
        totalRead_ = connection.getTotalReadTimeout();
        byteRead_ = connection.getByteReadTimeout();
        totalWrite_ = connection.getTotalWriteTimeout();
        byteWrite_ = connection.getByteWriteTimeout();
    }

    public void restore() throws CommException
    {
        connection_.setReadTimeouts(totalRead_, byteRead_);
        connection_.setWriteTimeouts(totalWrite_, byteWrite_);
    }
}
