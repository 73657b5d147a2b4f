package com.alnolix.fr.jc3api;

import java.util.Arrays;

/**
 * @brief Object implementing a builder pattern to provide useful shortcuts to generate a JC3ApiParams object.
 */
public class JC3ApiParamsBuilder implements JC3ApiConstants {

    // ---------------------------------------------------------------------------------------
    // --- Static methods for the 4 (or 5) typical configurations
    // ---------------------------------------------------------------------------------------

    public static JC3ApiParams createS1(String pclCompanionIpAddr) {
        JC3ApiParamsBuilder builder = new JC3ApiParamsBuilder();
        builder.withC3NetRemote(pclCompanionIpAddr);
        return builder.getParams();
    }

    /**
     * C3NetM is reached on local host while PclM is started with its bridge on TCP port 9518. Only
     * "RS" and "USB" are accepted; any other type throws IllegalArgumentException, and a null type
     * throws NullPointerException.
     */
    public static JC3ApiParams createS2(String pclCompanionType, String pclCompanionAddr) {
        JC3ApiParamsBuilder builder = new JC3ApiParamsBuilder();
        builder.withC3NetRemote("127.0.0.1");
        if (pclCompanionType.equals("RS"))
            builder.withPclRS(pclCompanionAddr, "9518");
        else if (pclCompanionType.equals("USB"))
            builder.withPclUSB(pclCompanionAddr, "9518");
        else
            throw new IllegalArgumentException("PCL media type " + pclCompanionType + " not supported for S2");
        return builder.getParams();
    }

    public static JC3ApiParams createS3(String pclCompanionBTAddr) {
        JC3ApiParamsBuilder builder = new JC3ApiParamsBuilder();
        builder.withC3NetRemote("127.0.0.1").withPclBT(pclCompanionBTAddr, "9518");
        return builder.getParams();
    }

    public static JC3ApiParams createS4(String pclCompanionType, String pclCompanionAddr) {
        return JC3ApiParamsBuilder.createS2(pclCompanionType, pclCompanionAddr);
    }

    /**
     * C3NetM is started here and the PCL bridge uses 9599, the port getCurrentConfig uses to tell
     * S5 from S2. When startLocalEftOnLocalhost is true, the start-directory variant also disables
     * file checks and sets per-OS paths.
     */
    public static JC3ApiParams createS5(String pclCompanionType, String pclCompanionAddr, boolean startLocalEftOnLocalhost) {
        JC3ApiParamsBuilder builder = new JC3ApiParamsBuilder();
        if (!startLocalEftOnLocalhost)
            builder.withC3NetLocal();
        else
            builder.withC3NetLocal(".");
        if (pclCompanionType.equals("RS"))
            builder.withPclRS(pclCompanionAddr, "9599");
        else if (pclCompanionType.equals("USB"))
            builder.withPclUSB(pclCompanionAddr, "9599");
        else
            throw new IllegalArgumentException("PCL media type " + pclCompanionType + " not supported for S5");
        return builder.getParams();
    }
    
    /**
     * Names the typical configuration these params match, else "Custom". Checks run S1, then
     * S2/S3, then S5, and each later check runs only while config is still null, so the first
     * match wins. The PCL bridge port tells S2/S3 (9518) from S5 (9599). Params from createS4 are
     * built exactly like S2 and are reported as S2.
     */
    public static String getCurrentConfig(JC3ApiParams params) {
    	String config = null;
        boolean c3netLocalhostToStart = params.isC3NetStartBefore();
        String c3netIp = params.getC3NetIpAddress();
        boolean pclToStartOnLocalhost = params.isPclStartBefore();
        String pclCompanionType = params.getPclMediaType();
        String[] pclTcpPorts = params.getPclBridgeTcpPorts();
        // S1 needs a C3NetM address that is not local host, no local C3NetM start and no PCL
        // start, which is what createS1 leaves with the constructor defaults.
        if (!c3netLocalhostToStart && c3netIp != null && !JC3ApiUtils.isLocalHost(c3netIp) && !pclToStartOnLocalhost)
            config = "S1 - Full IP - " + c3netIp;
        // S2/S3 need C3NetM on local host but not started here, and PCL started with a bridge on
        // 9518. The same setup with any other companion type, IP for one, falls through to the
        // later checks.
        if (config == null &&
        	!c3netLocalhostToStart && JC3ApiUtils.isLocalHost(c3netIp) && pclToStartOnLocalhost && pclCompanionType != null &&
    		pclTcpPorts != null && Arrays.asList(pclTcpPorts).contains("9518")) {
        	if (pclCompanionType.equals("RS") || pclCompanionType.equals("USB"))
                config = "S2 - Serial IP - " + params.getPclCompanionType();
        	else if (pclCompanionType.equals("BT"))
        		config = "S3 - Bluetooth IP - " + params.getPclCompanionType();
        }
        // S5 needs C3NetM started here on local host and the PCL bridge on 9599. Only RS and USB
        // companions qualify, as in createS5.
        if (config == null &&
                c3netLocalhostToStart && JC3ApiUtils.isLocalHost(c3netIp) && pclToStartOnLocalhost && pclCompanionType != null &&
                pclTcpPorts != null && Arrays.asList(pclTcpPorts).contains("9599")) {
	        if (pclCompanionType.equals("RS") || pclCompanionType.equals("USB"))
	            config = "S5 - Integrated - " + params.getPclCompanionType();
	    }
        if (config == null)
           config = "Custom";
        return config;
    }
    

    // ---------------------------------------------------------------------------------------
    // --- Start of class instance
    // ---------------------------------------------------------------------------------------

    /**
     * @brief JC3ApiParams instance built by this builder .
     */
    protected JC3ApiParams params_;

    /**
     * @brief JC3ApiParamsBuilder constructor. This contructor initialize the params_ object with the following parameters :
     * <ul>
     * <li>c3Type = "c3driver"
     * <li>messages in French
     * <li>PclM log enabled, with local bridge and C3API mode
     * <li>C3NetM timeout = 180,000 ms, connect timeout = 10,000, download timeout = 600,000
     * </ul>
     */
    public JC3ApiParamsBuilder() {
        params_ = new JC3ApiParams();
        params_.setC3ApiExtended(true);
        params_.setC3Type("c3driver");
        params_.setBatteryLevelMin("0");
        params_.setConcurrencyWaitingForDeviceTimeout("1000");
        params_.setC3NetStartBeforePosDisplay("DEMARRAGE MONETIQUE");
        params_.setC3NetStartBeforePosDisplayErr("ECHEC DEMARRAGE MONETIQUE");
        params_.setC3NetStopAfterPosDisplay("ARRET MONETIQUE");
        params_.setC3NetStopAfterPosDisplayErr("ECHEC ARRET MONETIQUE");
        params_.setC3NetBusyPosDisplay("MONETIQUE OCCUPEE (INIT/TMS)");
        params_.setPclStartBeforePosDisplay("ETABLISSEMENT COMMUNICATION");
        params_.setPclStartBeforePosDisplayErr("ECHEC ETABLISSEMENT COMMUNICATION");
        params_.setPclStopAfterPosDisplay("ARRET COMMUNICATION");
        params_.setPclStopAfterPosDisplayErr("ECHEC ARRET COMMUNICATION");
        params_.setPclStartBefore(false);
        params_.setPclStopAfter(false);
        params_.setPclLogEnabled(true);
        params_.setPclBridgeLocal(true);
        params_.setPclMethodsToC3Api(true);
        params_.setPclApiVersion("2");
        params_.setC3NetStartBefore(false);
        params_.setC3NetStopAfter(false);
        params_.setC3NetPrintTicketFile(false);
        params_.setC3NetAddress("127.0.0.1:9518");
        params_.setC3NetTimeout("180000");
        params_.setC3NetTimeoutConnect("10000");
        params_.setC3NetTimeoutDownload("600000");
        params_.setC3NetPollKeyMethod("rxloop");
        params_.setC3NetPollKeyFrequency("100");
    }

    /**
     * @brief Get the JC3ApiParams built by this builder.
     *
     * @return current state of the JC3ApiParams
     */
    public JC3ApiParams getParams() {
        // Returns the live instance, not a copy, so with* calls made afterwards still change it.
        return params_;
    }

    /**
     * @brief Initialize a JC3ApiParams with French POS display messages.
     *
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withFrenchMessages() {
        params_.setC3NetStartBeforePosDisplay("DEMARRAGE MONETIQUE");
        params_.setC3NetStartBeforePosDisplayErr("ECHEC DEMARRAGE MONETIQUE");
        params_.setC3NetStopAfterPosDisplay("ARRET MONETIQUE");
        params_.setC3NetStopAfterPosDisplayErr("ECHEC ARRET MONETIQUE");
        params_.setC3NetBusyPosDisplay("MONETIQUE OCCUPEE (INIT/TMS)");
        params_.setPclStartBeforePosDisplay("ETABLISSEMENT COMMUNICATION");
        params_.setPclStartBeforePosDisplayErr("ECHEC ETABLISSEMENT COMMUNICATION");
        params_.setPclStopAfterPosDisplay("ARRET COMMUNICATION");
        params_.setPclStopAfterPosDisplayErr("ECHEC ARRET COMMUNICATION");
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with English POS display messages.
     *
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withEnglishMessages() {
        params_.setC3NetStartBeforePosDisplay("STARTING EFT COMPONENT");
        params_.setC3NetStartBeforePosDisplayErr("FAILED TO START EFT COMPONENT");
        params_.setC3NetStopAfterPosDisplay("STOPPING EFT COMPONENT");
        params_.setC3NetStopAfterPosDisplayErr("FAILED TO STOP EFT COMPONENT");
        params_.setC3NetBusyPosDisplay("EFT COMPONENT BUSY (INIT/TMS)");
        params_.setPclStartBeforePosDisplay("ESTABLISHING COMMUNICATION");
        params_.setPclStartBeforePosDisplayErr("FAILED TO ESTABLISH COMMUNICATION");
        params_.setPclStopAfterPosDisplay("STOPPING COMMUNICATION");
        params_.setPclStopAfterPosDisplayErr("FAILED TO STOP COMMUNICATION");
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with C3NetM on local host with configurable startDir.
     *
     * @param startDir : directory where C3NetM should start
     * @return current JC3ApiParamsBuilder, to allow methods chaining, or null on an unsupported OS
     */
    public JC3ApiParamsBuilder withC3NetLocal(String startDir) {
        // The no-argument overload runs first, so its settings are the base; on Android its 500 ms
        // start delay is then replaced by 150. On an OS matched by none of the checks, null is
        // returned, but params_ already carry the local C3NetM settings, and createS5 ignores the
        // return value and keeps building.
        withC3NetLocal();
        params_.disableFileCheck();
        params_.setC3NetStartDir(startDir);
        if (JC3ApiUtils.isOsWindows()) {
            params_.setC3NetPathBinForOs("C:\\Program Files\\Ingenico\\C3Driver\\bin");
        } else if (JC3ApiUtils.isOsLinux()) {
            params_.setC3NetPathBinForOs("/opt/ingenico/c3driver/bin");
            params_.setC3NetPathLibForOs("/opt/ingenico/c3driver/lib");
        } else if (JC3ApiUtils.isOsMac()) {
            params_.setC3NetPathBinForOs("/usr/local/ingenico/c3driver");
            params_.setC3NetPathLibForOs("/usr/local/ingenico/c3driver");
        } else if (JC3ApiUtils.isOsAndroid()) {
            params_.setC3NetStartDelay("150");
        } else
            return null;
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with C3NetM on local host.
     *
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withC3NetLocal() {
        params_.setC3NetStartBefore(true);
        params_.setC3NetAddress("127.0.0.1:9518");
        params_.setC3NetStartDelay("500");
        params_.setC3NetComponent("c3driver_net");
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with C3NetM on remote host.
     *
     * @param ipAddress : IP address of the remote host where C3NetM is running
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withC3NetRemote(String ipAddress) {
        params_.setC3NetAddress(ipAddress + ":9518");
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with PclM connection parameters. The companion is not yet provided.
     *
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withPcl() {
        // Shared by every withPcl* method. The PCL start flag set here is what getCurrentConfig
        // reads to tell S1 from the PCL configurations.
        params_.setPclStartBefore(true);
        params_.setPclConnectTimeout("15000");
        params_.setPclConnectMethod("polling");
        params_.setPclPairingFile("pairing_addr.txt");
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with PclM connection parameters over Bluetooth. This method already sets companion type
     * to Bluetooth and the Bluetooth address of the companion.
     *
     * @param bluetoothCompanionAddr : Bluetooth address of the companion
     * @param port : TCP port of the PCL bridge
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withPclBT(String bluetoothCompanionAddr, String port) {
        this.withPcl();
        params_.setPclCompanionType("BT", bluetoothCompanionAddr);
        params_.setPclBridgeTcpPort(port);
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with PclM connection parameters over serial line. This method already sets companion
     * type to serial line and the COM port to use.
     *
     * @param com : COM port to use for the serial line
     * @param port : TCP port of the PCL bridge
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withPclRS(String com, String port) {
        withPcl();
        params_.setPclCompanionType("RS", com);
        params_.setPclBridgeTcpPort(port);
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with PclM connection parameters over USB. This method already sets companion type to USB
     * and the USB handle to use.
     *
     * @param usb : USB handle to use
     * @param port : TCP port of the PCL bridge
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withPclUSB(String usb, String port) {
        withPcl();
        params_.setPclCompanionType("USB", usb);
        params_.setPclBridgeTcpPort(port);
        return this;
    }

    /**
     * @brief Initialize a JC3ApiParams with PclM connection parameters over IP connection. This method already sets companion
     * type to IP and the IP address.
     *
     * @param pclCompanionIp : IP address to use
     * @return current JC3ApiParamsBuilder, to allow methods chaining
     */
    public JC3ApiParamsBuilder withPclIP(String pclCompanionIp) {
        // Unlike RS, USB and BT, no bridge TCP port is set here.
        withPcl();
        params_.setPclCompanionType("IP", pclCompanionIp);
        return this;
    }
}
