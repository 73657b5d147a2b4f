package com.alnolix.de.jcomm;

/**
 * Base of the dialing connectors (modem, PAD) that run over a lower connector: the command
 * strings and times they dial and hang up with.
 */
public abstract class PadConnectorBase extends ConnectorDecorator
{
    protected String hangupString_ = "ATH";
    protected String resetString_ = "ATZ";
    protected long dtrDropTime_;
    protected long delayBase_;
    protected long dialTimeout_;

    protected PadConnectorBase(Connector lower) throws CommException
    {
        super(lower);
    }

    public void setHangupString(String hangup)
    {
        hangupString_ = hangup;
    }

    public void setResetString(String reset)
    {
        resetString_ = reset;
    }

    public void setDtrDropTime(long ms)
    {
        dtrDropTime_ = ms;
    }

    public void setDelayBase(long ms)
    {
        delayBase_ = ms;
    }

    public void setDialTimeout(long ms)
    {
        dialTimeout_ = ms;
    }
}
