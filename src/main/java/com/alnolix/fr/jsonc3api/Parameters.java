/*
 * Carries a message's connection and start/stop options and converts them to and from
 * JC3ApiParams. toC3Parameters builds a fresh JC3ApiParams and fills it through
 * overwriteC3Parameters. That method first writes three fixed settings and then copies only the
 * options that are set. fromC3Parameters goes the other way and builds a new Parameters from the
 * C3 side. Both directions handle PCL media only when supportsVersion(V0_2) holds and the bridge
 * port only when supportsVersion(V0_3) holds. Both keep a single device identifier, name first.
 */
package com.alnolix.fr.jsonc3api;

import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;

public class Parameters {
	
    private String terminalAddress;	        
    /**
     * Zero or less means unset: overwriteC3Parameters copies it only when it is positive, and
     * fromC3Parameters starts from 0.
     */
    private int batteryLevelMin;	        
    private Boolean stub;	        
    /**
     * Null means no media type; pclDevice is then ignored when converting to C3.
     */
    private Enums.MediaTypes pclMediaType;	    
    /**
     * Only one identifier of this device is transferred, chosen by media type: the name first,
     * then the port, MAC or IP address.
     */
    private PclDevice pclDevice;	        
	/**
	 * Kept as text; it reaches C3 only under the V0_3 check and when pclStartBefore is true.
	 */
	private String pclBridgeTcpPort;
    /**
     * These Booleans use null for "not given", so overwriteC3Parameters leaves the target's
     * existing value in place for a null flag.
     */
    private Boolean pclStartBefore;	        
    private Boolean pclStopAfter;	        
    private Boolean c3netStartBefore;	        
    private Boolean c3netStopAfter;	        
    private String c3netAddress;	    
    
	public String getTerminalAddress() {
		return terminalAddress;
	}
	public void setTerminalAddress(String terminalAddress) {
		this.terminalAddress = terminalAddress;
	}
	public Boolean getPclStartBefore() {
		return pclStartBefore;
	}
	public void setPclStartBefore(Boolean pclStartBefore) {
		this.pclStartBefore = pclStartBefore;
	}
	public Boolean getPclStopAfter() {
		return pclStopAfter;
	}
	public void setPclStopAfter(Boolean pclStopAfter) {
		this.pclStopAfter = pclStopAfter;
	}
	public Boolean getC3netStartBefore() {
		return c3netStartBefore;
	}
	public void setC3netStartBefore(Boolean c3netStartBefore) {
		this.c3netStartBefore = c3netStartBefore;
	}
	public Boolean getC3netStopAfter() {
		return c3netStopAfter;
	}
	public void setC3netStopAfter(Boolean c3netStopAfter) {
		this.c3netStopAfter = c3netStopAfter;
	}
	public String getC3netAddress() {
		return c3netAddress;
	}
	public void setC3netAddress(String c3netAddress) {
		this.c3netAddress = c3netAddress;
	}
	public int getBatteryLevelMin() {
		return batteryLevelMin;
	}
	public void setBatteryLevelMin(int batteryLevelMin) {
		this.batteryLevelMin = batteryLevelMin;
	}
	public Boolean getStub() {
		return stub;
	}
	public void setStub(Boolean stub) {
		this.stub = stub;
	}
	public Enums.MediaTypes getPclMediaType() {
		return pclMediaType;
	}
	public void setPclMediaType(Enums.MediaTypes pclMediaType) {
		this.pclMediaType = pclMediaType;
	}
	public PclDevice getPclDevice() {
		return pclDevice;
	}
	public void setPclDevice(PclDevice pclDevice) {
		this.pclDevice = pclDevice;
	}
	public String getPclBridgeTcpPort() {
		return pclBridgeTcpPort;
	}
	public void setPclBridgeTcpPort(String pclBridgeTcpPort) {
		this.pclBridgeTcpPort = pclBridgeTcpPort;
	}
	
	/**
	 * Starts from a new default JC3ApiParams, so every option left null or unset here keeps the
	 * JC3ApiParams default.
	 */
	public static JC3ApiParams toC3Parameters(Parameters parameters, Enums.ProtocolVersions protocolVersion) {
		JC3ApiParams c3params = new JC3ApiParams();
		overwriteC3Parameters(parameters, c3params, protocolVersion);
		return c3params;
	}
	
	/**
	 * Merges into an existing object. The fixed driver settings are written even when parameters
	 * is null, and the rest only when present, so values already in c3params survive for options
	 * left unset. protocolVersion is read only after the parameters null check, so it may be null
	 * only when parameters is null.
	 */
	public static void overwriteC3Parameters(Parameters parameters, JC3ApiParams c3params, Enums.ProtocolVersions protocolVersion) {
		// A null target has nothing to write into, so the call does nothing and throws nothing.
		if (c3params == null) return;

		// Written before the parameters check, so every non-null target gets the extended flag,
		// the "c3driver" type and the "1000" timeout text.
		c3params.setC3ApiExtended(true);
		c3params.setC3Type("c3driver");
		c3params.setConcurrencyWaitingForDeviceTimeout("1000");
		
		if (parameters == null) return;

		// The default 0 and negative values are skipped; e.g. 20 is written as the text "20".
		if (parameters.getBatteryLevelMin() > 0) {
			c3params.setBatteryLevelMin(Integer.toString(parameters.getBatteryLevelMin()));
		}
		// Each Boolean is copied only when it is non-null, so null keeps the target's current
		// value.
		if (parameters.getPclStartBefore() != null) {
			c3params.setPclStartBefore(parameters.getPclStartBefore());
		}
		if (parameters.getPclStopAfter() != null) {
			c3params.setPclStopAfter(parameters.getPclStopAfter());
		}
		if (parameters.getC3netStartBefore() != null) {
			c3params.setC3NetStartBefore(parameters.getC3netStartBefore());
		}
		if (parameters.getC3netStopAfter() != null) {
			c3params.setC3NetStopAfter(parameters.getC3netStopAfter());
		}
		if (parameters.getC3netAddress() != null) {
			c3params.setC3NetAddress(parameters.getC3netAddress());
		}
		// When the V0_2 check fails, the media type and device are dropped silently, even when the
		// caller gives them.
		if (protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_2) && parameters.getPclMediaType() != null) {
			// The JSON media type is mapped to the C3 enum, and JC3ApiParams stores that enum's
			// string form.
			PclUtilsInterface.PclMediaTypes c3PclMediaType = Enums.MediaTypes.toPclMediaTypes(parameters.getPclMediaType());
			c3params.setPclMediaType(c3PclMediaType.getPclMediaTypeStr());
			if (parameters.getPclDevice() != null) {
				PclDevice pclDevice = parameters.getPclDevice();
				// Exactly one identifier is written, the first non-null in this order: for USB the
				// name then the COM port; for Bluetooth the name then the address; for IP the
				// name, then the MAC, then the IP address. E.g. an IP device with both a MAC and
				// an IP address sends only the MAC.
				switch(c3PclMediaType) {
				case USB:
					if (pclDevice.getName() != null) {
						c3params.setPclMediaUsbName(pclDevice.getName());
					} else if (pclDevice.getPort() != null) {
						c3params.setPclMediaUsbComPort(pclDevice.getPort());
					}
					break;
				case BLUETOOTH:
					if (pclDevice.getName() != null) {
						c3params.setPclMediaBluetoothName(pclDevice.getName());
					} else if (pclDevice.getMacAddress() != null) {
						c3params.setPclMediaBluetoothAddress(pclDevice.getMacAddress());
					}
					break;
				case IP:
					if (pclDevice.getName() != null) {
						c3params.setPclMediaIpName(pclDevice.getName());
					} else if (pclDevice.getMacAddress() != null) {
						c3params.setPclMediaIpAddressMac(pclDevice.getMacAddress());
					} else if (pclDevice.getIpAddress() != null) {
						c3params.setPclMediaIpAddressIp(pclDevice.getIpAddress());
					}
					break;
				// Any other C3 media type sets the type but no device identifier.
				default:
					break;
				}
			}
		}
		// Testing pclStartBefore for null before its Boolean value avoids unboxing a null; the
		// port is copied only when the version check passes, the flag is true and the port is
		// non-null.
		if (protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_3)
				&& parameters.getPclStartBefore() != null && parameters.getPclStartBefore()
				&& parameters.getPclBridgeTcpPort() != null) {
			c3params.setPclBridgeTcpPort(parameters.getPclBridgeTcpPort());
		}
	}
	
	/**
	 * Returns an object whose Boolean options are null and whose batteryLevelMin is 0, so
	 * overwriteC3Parameters on it writes only the three fixed driver settings.
	 */
	public static Parameters stubParameters() {
		Parameters stubParams = new Parameters();
		stubParams.setStub(true);
		return stubParams;
	}
	
	/**
	 * Returns null for null params; otherwise protocolVersion must be non-null. Unlike the forward
	 * direction, the four start/stop flags and the C3net address are always set from the C3 side
	 * rather than left null.
	 */
	public static Parameters fromC3Parameters(JC3ApiParams params, Enums.ProtocolVersions protocolVersion) {
		if (params == null) return null;
		
		Parameters parameters = new Parameters();
		
		// 0 stands for unset; it is replaced only when the C3 text is non-null and accepted by
		// JC3ApiUtils.isN before reaching Integer.parseInt.
		parameters.setBatteryLevelMin(0);
    	String c3BatteryLevelMin = params.getBatteryLevelMin();
    	if (c3BatteryLevelMin != null) {
    		if (JC3ApiUtils.isN(c3BatteryLevelMin)) {
    			parameters.setBatteryLevelMin(Integer.parseInt(c3BatteryLevelMin));
    		}
    	}
    	
		parameters.setPclStartBefore(params.isPclStartBefore());
		parameters.setPclStopAfter(params.isPclStopAfter());
		parameters.setC3netStartBefore(params.isC3NetStartBefore());
		parameters.setC3netStopAfter(params.isC3NetStopAfter());
		parameters.setC3netAddress(params.getC3NetAddress());
		
		if (protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_2)) {
	    	String pclMediaType = params.getPclMediaType();
	    	if (pclMediaType != null) {
	    		// The text is matched exactly and case-sensitively against "USB", "BT" and "IP";
	    		// any other value leaves both pclMediaType and pclDevice null.
	    		if (pclMediaType.equals("USB")) {
	    			parameters.setPclMediaType(Enums.MediaTypes.USB);
	    			// A device is created only when at least one identifier exists, and it keeps
	    			// just the first one, in the same order the forward direction uses.
	    			if (params.getPclMediaUsbName() != null || params.getPclMediaUsbComPort() != null) {
	    				PclDevice pclDevice = new PclDevice();
	    				if (params.getPclMediaUsbName() != null) { 
	    					pclDevice.setName(params.getPclMediaUsbName()); 
	    				} else if (params.getPclMediaUsbComPort() != null) { 
	    					pclDevice.setPort(params.getPclMediaUsbComPort()); 
	    				}
	    				parameters.setPclDevice(pclDevice);    				
	    			}
	    		} else if (pclMediaType.equals("BT")) {
	    			parameters.setPclMediaType(Enums.MediaTypes.BLUETOOTH);
	    			if (params.getPclMediaBluetoothName() != null || params.getPclMediaBluetoothAddress() != null) {
	    				PclDevice pclDevice = new PclDevice();
	    				if (params.getPclMediaBluetoothName() != null) { 
	    					pclDevice.setName(params.getPclMediaBluetoothName()); 
	    				} else if (params.getPclMediaBluetoothAddress() != null) { 
	    					pclDevice.setMacAddress(params.getPclMediaBluetoothAddress()); 
	    				}
	    				parameters.setPclDevice(pclDevice);    				
	    			}
	    		} else if (pclMediaType.equals("IP")) {
	    			// The C3 "IP" type becomes the JSON WIFI media type.
	    			parameters.setPclMediaType(Enums.MediaTypes.WIFI);
	    			if (params.getPclMediaIpName() != null || params.getPclMediaIpAddressIp() != null || params.getPclMediaIpAddressMac() != null) {
	    				PclDevice pclDevice = new PclDevice();
	    				if (params.getPclMediaIpName() != null) { 
	    					pclDevice.setName(params.getPclMediaIpName()); 
	    				} else if (params.getPclMediaIpAddressMac() != null) { 
	    					pclDevice.setMacAddress(params.getPclMediaIpAddressMac()); 
	    				} else if (params.getPclMediaIpAddressIp() != null) { 
	    					pclDevice.setIpAddress(params.getPclMediaIpAddressIp()); 
	    				}
	    				parameters.setPclDevice(pclDevice);    				
	    			}
	    		} 
	    	}
		}
		
		// Same gate as the forward direction, except that the C3 side reports whether a port is
		// present through hasPclBridgeTcpPort rather than a null check.
		if (protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_3)
				&& params.isPclStartBefore() && params.hasPclBridgeTcpPort()) {
			parameters.setPclBridgeTcpPort(params.getPclBridgeTcpPort());
		}
		
		return parameters;
	}


}
