/*
 * Builds Android C3 API interfaces for each supported link: local or remote C3NET over Bluetooth,
 * Wi-Fi or USB, optionally with PCL, plus a simulator. Each static method names the builder, fills
 * its params builder, may set a terminal address and installs an inner factory. The factory's
 * create() runs later: it needs a non-null context, creates the logger once, for network links may
 * write a default c3config, then builds the interface. The logger, home directory, context and
 * terminal address are builder state shared by these steps.
 */
package com.alnolix.fr.jc3api;

import android.content.Context;

import java.io.IOException;

import org.apache.log4j.Level;

public class JC3ApiInterfaceBuilderAndroid extends JC3ApiInterfaceBuilder {
protected Context context_;
protected String homeDir_;

public static JC3ApiInterfaceBuilder c3NetLocalBluetooth(Context context, String homeDir, String address)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3Net Local Bluetooth", context, homeDir);
	// An inner-class instance is bound to this builder, so create() later reads this builder's
	// context, home directory, logger and terminal address.
	builder.factory_ = builder.new JC3ApiInterfaceNetAndroidFactory();
	// Local Bluetooth goes through loopback; the factory applies this address with port "9599"
	// when it builds the interface.
	builder.setTerminalIpAddress("127.0.0.1");
	builder.paramsBuilder_.withC3NetLocal(homeDir)
			.withPclBT(address, "9599");
	return(builder);
}

/**
 * Remote variants set no terminal address here; the C3NET host goes into the params builder
 * instead.
 */
public static JC3ApiInterfaceBuilder c3NetRemoteBluetooth(Context context, String homeDir, String address)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3Net Remote Bluetooth", context, homeDir);
	builder.factory_ = builder.new JC3ApiInterfaceNetAndroidFactory();
	builder.paramsBuilder_.withC3NetRemote("127.0.0.1")
			.withPclBT(address, "9518");
	return(builder);
}

public static JC3ApiInterfaceBuilder c3NetLocalWifi(Context context, String homeDir, String ipTerminal)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3Net Local Wifi", context, homeDir);
	builder.factory_ = builder.new JC3ApiInterfaceNetAndroidFactory();
	builder.setTerminalIpAddress(ipTerminal);
	builder.paramsBuilder_.withC3NetLocal(homeDir);
	return(builder);
}

public static JC3ApiInterfaceBuilder c3NetLocalWifiPcl(Context context, String homeDir, String ipDevice, String ipTerminal)	{
	// Reuses the plain local Wi-Fi setup, then replaces its name and adds PCL over IP. The new
	// name still contains "C3Net Local", so createC3ConfigIfNeeded still writes the config.
	JC3ApiInterfaceBuilder builder = c3NetLocalWifi(context, homeDir, ipTerminal);
	builder.interfaceName_ = "C3Net Local Wifi (with PCL)";
	builder.paramsBuilder_.withPclIP(ipDevice);
	return(builder);
}

public static JC3ApiInterfaceBuilder c3NetLocalUsbPcl(Context context, String homeDir, String ipDevice)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3Net Local USB (with PCL)", context, homeDir);
	builder.factory_ = builder.new JC3ApiInterfaceNetAndroidFactory();
	builder.setTerminalIpAddress("127.0.0.1");
	builder.paramsBuilder_.withC3NetLocal(homeDir)
			.withPclUSB(ipDevice, "9599");
	return(builder);
}

public static JC3ApiInterfaceBuilder c3NetRemoteUsbPcl(Context context, String homeDir, String ipDevice)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3Net Remote USB (with PCL)", context, homeDir);
	builder.factory_ = builder.new JC3ApiInterfaceNetAndroidFactory();
	builder.paramsBuilder_.withC3NetRemote("127.0.0.1")
			.withPclUSB(ipDevice, "9518");
	return(builder);
}

public static JC3ApiInterfaceBuilder c3NetRemoteWifi(Context context, String homeDir, String ipTerminal)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3Net Remote Wifi", context, homeDir);
	builder.factory_ = builder.new JC3ApiInterfaceNetAndroidFactory();
	builder.paramsBuilder_.withC3NetRemote(ipTerminal);
	return(builder);
}

public static JC3ApiInterfaceBuilder c3NetRemoteWifiPcl(Context context, String homeDir, String ipDevice, String ipTerminal)	{
	JC3ApiInterfaceBuilder builder = c3NetRemoteWifi(context, homeDir, ipTerminal);
	builder.interfaceName_ = "C3Net Remote Wifi (with PCL)";
	builder.paramsBuilder_.withPclIP(ipDevice);
	return(builder);
}

/**
 * Uses the simulator factory, which skips the c3config step.
 */
public static JC3ApiInterfaceBuilder c3Simulator(Context context, String homeDir)	{
	JC3ApiInterfaceBuilderAndroid builder = new JC3ApiInterfaceBuilderAndroid(
			"C3 Simulator", context, homeDir);
	builder.factory_ = builder.new JC3ApiInterfaceSimAndroidFactory();
	return(builder);
}

protected JC3ApiInterfaceBuilderAndroid(String interfaceName,
                                        Context context, String homeDir) {
	super("Android " + interfaceName);
	this.context_ = context;
	this.homeDir_ = homeDir;
}

/**
 * Runs at most once per builder while logger_ stays null. An unrecognised level string falls back
 * to INFO. On IOException it returns false and logger_ stays null, so the next create() tries
 * again.
 */
protected boolean createLoggerIfNeeded() {
	if (logger_ == null) {
		Level level = Level.toLevel(getParams().getLog4jLevel(), Level.INFO);
		try {
			if (homeDir_ != null) {
				logger_ = JC3ApiUtilsAndroid.getAndroidLogger(context_, level, homeDir_);
			}
			else {
				logger_ = JC3ApiUtilsAndroid.getAndroidLogger(context_, level);
			}
		} catch (IOException e) {
			return(false);
		}
	}
	return(true);
}

protected boolean createC3ConfigIfNeeded() {
	// Only local C3NET builders with a home directory need a c3config; every other builder passes
	// this check at once.
	if ((homeDir_ != null)&&(interfaceName_.indexOf("C3Net Local") != -1)) {
		if (!JC3ApiUtilsAndroid.createAndroidUserC3Config(
				homeDir_, getParams().getC3Type(),
				c3configContents_, logger_)) {
			// In the factory path the logger already exists, but the guard keeps the method usable
			// when logger_ is null.
			if (logger_ != null) {
				logger_.error("Failed to create default c3config file in directory `" +
						homeDir_ + "'");
			}
			return(false);
		}
	}
	return(true);
}

private class JC3ApiInterfaceSimAndroidFactory implements JC3ApiInterfaceFactory {
	@Override
	public JC3ApiInterfaceLite create() {
		// Without a context neither the logger nor the interface can be built, so create() returns
		// null rather than throwing.
		if (context_ == null)	{
			return(null);
		}
		if (!createLoggerIfNeeded())	{
			return(null);
		}
		return(new JC3ApiInterfaceSimAndroid(homeDir_, callbacks_,
				getParams(), logger_, context_));
	}
}

private class JC3ApiInterfaceNetAndroidFactory implements JC3ApiInterfaceFactory {
	@Override
	public JC3ApiInterfaceLite create() {
		if (context_ == null)	{
			return(null);
		}
		if (!createLoggerIfNeeded())	{
			return(null);
		}
		// The order matters: the logger is created first so that a config failure can be logged.
		if (!createC3ConfigIfNeeded())	{
			return(null);
		}
		JC3ApiInterface jcai = new JC3ApiInterfaceNetAndroid(
				callbacks_, getParams(), logger_, context_);
		// Only local builders set an address above; for the others this field depends on the
		// parent's default.
		if (terminalIpAddress_ != null)	{
			jcai.setTerminalIpAddress(terminalIpAddress_, "9599");
		}
		return(jcai);
	}
}

}
