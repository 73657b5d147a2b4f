package com.alnolix.de.jcomm;

/**
 * Network information of a connector or connection: type (e.g. "tcp"), local and remote address
 * and free-form extra information.
 */
public class NetworkInfo
{
    public String type_ = "";
    public String localAddr_ = "";
    public String remoteAddr_ = "";
    public String extraInfo_ = "";
}
