/*
 * Models one JSON message for Gson, with its event, request id, protocol version, body and
 * parameters. Each field is mapped by @SerializedName to a lower-case member name such as
 * "requestid". Event and protocol version are enums, so Gson turns their JSON text into enum
 * constants. Body and parameters are nested objects, and any member missing from the input stays
 * null.
 */
package com.alnolix.fr.jsonc3api;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("event")
    private Enums.Events event;	
    
    @SerializedName("requestid")
    private String requestId;	
    
    /**
     * Parameters uses this value's supportsVersion check to decide which PCL fields it converts.
     */
    @SerializedName("protocolversion")
    private Enums.ProtocolVersions protocolVersion;
    
    @SerializedName("body")
    private Body body;	    
    
    @SerializedName("parameters")
    private Parameters parameters;
	
    public Enums.Events getEvent() {
		return event;
	}

	public void setEvent(Enums.Events event) {
		this.event = event;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Enums.ProtocolVersions getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(Enums.ProtocolVersions protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

}
