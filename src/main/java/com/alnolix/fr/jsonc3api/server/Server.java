/*
 * Turns JSON messages from one client session into calls on a JC3Api instance, and turns that
 * instance's results and callback requests back into JSON sent through ServerCallbacks.
 * processMessage parses each message and checks it against sessionState_ with isEventExpected. It
 * then starts a C3Thread for a C3 command or a BarcodeOpenThread or BarcodeCloseThread for barcode
 * actions, runs PCL utility operations on the caller's thread, or queues keys and strings into
 * C3Callbacks to answer callback requests. The protected sendMessage* helpers are called from the
 * worker threads and are reachable by the callback objects built with this Server; most of them
 * set the state that decides which reply is accepted next. Open barcode reader sessions sit in a
 * static table keyed by terminal number and shared by every Server instance.
 */
package com.alnolix.fr.jsonc3api.server;

import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3Keys;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrListener;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import com.alnolix.fr.jc3api.pclutils.PclUtilsBtCompanion;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface.PclMediaTypes;
import com.alnolix.fr.jc3api.pclutils.PclUtilsIpCompanion;
import com.alnolix.fr.jc3api.pclutils.PclUtilsUsbCompanion;
import com.alnolix.fr.jsonc3api.Builder;
import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.Enums.BarcodeActions;
import com.alnolix.fr.jsonc3api.Enums.BarcodeStatuses;
import com.alnolix.fr.jsonc3api.Enums.BarcodeSymbologies;
import com.alnolix.fr.jsonc3api.Enums.Events;
import com.alnolix.fr.jsonc3api.Enums.KeyCodes;
import com.alnolix.fr.jsonc3api.Enums.MediaTypes;
import com.alnolix.fr.jsonc3api.Enums.PclOperations;
import com.alnolix.fr.jsonc3api.Enums.PclStatuses;
import com.alnolix.fr.jsonc3api.Enums.ProtocolVersions;
import com.alnolix.fr.jsonc3api.Message;
import com.alnolix.fr.jsonc3api.Parameters;
import com.alnolix.fr.jsonc3api.Parser;
import com.alnolix.fr.jsonc3api.PclDevice;
import com.alnolix.fr.jsonc3api.barcode.BarcodeCommandBody;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.SalesConfirmationRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.SecurityRspnBody;
import com.alnolix.fr.jsonc3api.command.C3CommandBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommandActivateDeviceBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommandBody;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

//----------------------------------------------------------------------------

/**
 * <p>
 * Manage a TPE server :
 * <ul>
 * <li>Manage a unique session (Callbacks, C3 command, barcode reader session, PCL utils)</li>
 * <li>Convert Message to C3</li>
 * <li>Manage session states</li>
 * </ul>
 * </p>
 */
public class Server
	{
	/**
	 * Terminal number used when a barcode command gives none, and for C3 commands whose protocol
	 * version is older than V0_2, so such sessions all share this one key.
	 */
	private static final String BCR_TPV_NUMBER_DEFAULT = "99999999";

	/**
	 * C3_AWAITING is the only state in which commands (C3, barcode, PCL utils) are accepted, and
	 * C3_INPROGRESS means a C3Thread is running; each CB_ state names the single callback request
	 * whose reply the client must send next, as checked by isEventExpected.
	 */
	private enum SESSION_STATES
		{
		C3_AWAITING,		// Waiting for an event from JSON
		C3_INPROGRESS,		// Contact between Client and JC3Api on going
		C3_RESPONSE,		// Sending response from JC3Api to JSON
		CB_POSMESSAGE,		// Contact between user and client on going : POS MESSAGE
		CB_GETSTRING,		// Contact between user and client on going : GET STRING
		CB_SECURITY,		// Contact between user and client on going : SECURITY
		CB_SALESCONFIRMATION,// Contact between user and client on going : SALES CONFIRMATION
		CB_PRINTTICKET,		// Contact between user and client on going : PRINT TICKET
		CB_DISPLAYIMAGE,		// Contact between user and client on going : DISPLAY IMAGE
		CB_CLEARSCREEN		// Contact between user and client on going : CLEAR SCREEN
		}


	/**
	 * C3 parameters shared by every C3 instance this server creates; createC3 updates them from
	 * the JSON parameters of each command before building the instance.
	 */
	private JC3ApiParams c3Params_;
	private ServerCallbacks serverCallbacks_;
	private Logger logger_;

	/**
	 * Null until the first command is accepted; every sendMessage* helper dereferences it, so they
	 * can only run after processMessage has handled a command.
	 */
	private Builder builder_;

	/**
	 * Written by processMessage on the caller's thread and by the sendMessage* helpers when they
	 * run on a C3Thread or a barcode thread.
	 */
	private SESSION_STATES sessionState_;

	/**
	 * Replaced on every createC3, so it refers to the callbacks of the most recently created C3
	 * instance; client replies queue keys and strings into it.
	 */
	private C3Callbacks c3Callbacks_;				// C3 Callbacks
	/**
	 * Built only for protocol V1_0 or later; when it is non-null, it is the object handed to
	 * JC3Api and PCL utils instead of c3Callbacks_.
	 */
	private C3CallbacksExt c3CallbacksExt_;		// Extended C3 Callbacks (wrapping the default C3 Callbacks)

	/**
	 * Static, so open barcode reader sessions are shared across all Server instances and keyed by
	 * terminal number; a session opened through one server can be closed by another that uses the
	 * same number.
	 */
	private static Hashtable<String, JC3ApiInterface> barcodeOpenSessions_ = new Hashtable<String, JC3ApiInterface>();

	//------------------------------------------------------------------------

	public Server (ServerCallbacks serverCallbacks, JC3ApiParams c3Params, Logger logger)
		{
		serverCallbacks_ = serverCallbacks;
		c3Params_ = c3Params;
		logger_ = logger;

		// A new server accepts commands straight away.
		sessionState_ = SESSION_STATES.C3_AWAITING;

		builder_ = null;

		// C3 Callbacks are created on demand, when a C3 instance is created
		c3Callbacks_ = null;
		c3CallbacksExt_ = null;
		}

	//------------------------------------------------------------------------

	protected void sendMessageDisplay (String cmd, int mode)
		{
		// The state is set before the request goes out, so a reply that arrives at once is already
		// accepted by isEventExpected; every callback request below keeps the same order.
		sessionState_ = SESSION_STATES.CB_POSMESSAGE;

		// options can be null for a mode with no matching option, and that case is handled below.
		Enums.Options options = Enums.Options.fromC3DisplayMode (JC3ApiConstants.C3DisplayModes.findMode (mode));
		sendMessage (builder_.buildJsonPosMessageRequest (cmd, options), false);

		// A display with no option or the BREAKABLE option returns to C3_INPROGRESS right after
		// sending, so no reply is awaited. Because isEventExpected still accepts a POSMESSAGE
		// reply in C3_INPROGRESS, a key sent during such a display is still queued. Any other
		// option keeps CB_POSMESSAGE until the client answers.
		if ( (options == null) || (options == Enums.Options.BREAKABLE) )
			{
			sessionState_ = SESSION_STATES.C3_INPROGRESS;
			}
		}

	//------------------------------------------------------------------------

	protected void sendMessageGetString (int maxLenghth, String string)
		{
		// A GETSTRING reply is now required; processMessage queues its string on VAL or a
		// cancellation key on ANN.
		sessionState_ = SESSION_STATES.CB_GETSTRING;
		sendMessage (builder_.buildJsonGetStringRequest (string, maxLenghth), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageGetSecurity ()
		{
		// The client's reply is reduced to one key code by queueKeyCode, as for sales
		// confirmation.
		sessionState_ = SESSION_STATES.CB_SECURITY;
		sendMessage (builder_.buildJsonSecurityRequest (), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageGetSalesConfirmation ()
		{
		sessionState_ = SESSION_STATES.CB_SALESCONFIRMATION;
		sendMessage (builder_.buildJsonSalesConfirmationRequest (), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessagePrintTicket (String ticket)
		{
		// Print ticket, display image and clear screen replies carry no data that is used;
		// processMessage answers each of them by queueing the string OK.
		sessionState_ = SESSION_STATES.CB_PRINTTICKET;
		sendMessage (builder_.buildJsonPrintTicketRequest (ticket), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageDisplayImage (byte[] image, String promptOrEmpty)
		{
		sessionState_ = SESSION_STATES.CB_DISPLAYIMAGE;
		sendMessage (builder_.buildJsonDisplayImageRequest (image, promptOrEmpty), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageClearScreen()
		{
		sessionState_ = SESSION_STATES.CB_CLEARSCREEN;
		sendMessage (builder_.buildJsonClearScreenRequest (), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageC3Response (JC3ApiC3Cmde cmde, JC3ApiC3Rspn rspn)
		{
		// The JSON is built before the state changes, so an exception in the builder leaves the
		// session in C3_INPROGRESS.
		String json = builder_.buildJsonC3Response (cmde, rspn);
		sessionState_ = SESSION_STATES.C3_AWAITING;
		sendMessage (json, true);
		}

	//------------------------------------------------------------------------

	protected void sendMessageC3ResponseError (JC3ApiC3Cmde cmde)
		{
		// Used when C3 produced no response; it ends the session the same way, returning to
		// C3_AWAITING before the JSON is sent.
		String json = builder_.buildJsonC3ResponseError (cmde);
		sessionState_ = SESSION_STATES.C3_AWAITING;
		sendMessage (json, true);
		}

	//------------------------------------------------------------------------

	protected void sendMessageBarcodeEventData (String tpvNumber, BarcodeSymbologies symbology)
		{
		// Barcode events go out with isResponse false and leave the session state untouched.
		sendMessage (builder_.buildJsonBarcodeEventData (tpvNumber, symbology), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageBarcodeEventClosed (BarcodeStatuses status)
		{
		sendMessage (builder_.buildJsonBarcodeEventClosed (status), false);
		}

	//------------------------------------------------------------------------

	protected void sendMessageBarcodeResponse (BarcodeActions action, BarcodeStatuses status)
		{
		// Barcode commands never leave C3_AWAITING, so the state is left as it is, since a C3
		// command may have started meanwhile.
		sendMessage (builder_.buildJsonBarcodeResponse (action, status), true);
		}

	//------------------------------------------------------------------------

	protected void sendMessagePclUtilsGetDevicesResponse (PclStatuses status, MediaTypes mediaType, List<PclDevice> devices)
		{
		// PCL operations run inside processMessage, which only accepts them in C3_AWAITING, so
		// this reset keeps the server ready for the next command.
		sessionState_ = SESSION_STATES.C3_AWAITING;

		sendMessage (builder_.buildJsonPclUtilsGetDevicesResponse (status, mediaType, devices), true);
		}

	//------------------------------------------------------------------------

	protected void sendMessagePclUtilsGetActiveDeviceResponse (PclStatuses status, MediaTypes mediaType, PclDevice device)
		{
		sessionState_ = SESSION_STATES.C3_AWAITING;

		sendMessage (builder_.buildJsonPclUtilsGetActiveDeviceResponse (status, mediaType, device), true);
		}

	//------------------------------------------------------------------------

	protected void sendMessagePclUtilsActivateDeviceResponse (PclStatuses status)
		{
		sessionState_ = SESSION_STATES.C3_AWAITING;

		sendMessage (builder_.buildJsonPclUtilsActivateDeviceResponse (status), true);
		}

	//------------------------------------------------------------------------

	protected void sendMessage (String message, boolean isResponse)
		{
		// With the client session closed, the message is dropped with a warning only; a failed
		// send is logged and is neither retried nor reported to the caller.
		if (serverCallbacks_.isSessionOpened () == false)
			{
			logger_.warn ("[" + sessionState_ + "] session is closed - cannot send JSON : " + message);
			return;
			}

		logger_.info ("[" + sessionState_ + "] Sending JSON : " + message);
		if (serverCallbacks_.sendMessageToClient (message, isResponse) == false)
			{
			 logger_.error ("[" + sessionState_ + "] Failed to send JSON message");
			}
		}

	//------------------------------------------------------------------------

	protected boolean isEventExpected (Events event)
		{
		// Commands need C3_AWAITING. Each callback reply needs an existing C3Callbacks and the
		// matching CB_ state, which guarantees that c3Callbacks_ is non-null before processMessage
		// queues into it. For example, a GETSTRING reply that arrives in CB_SECURITY returns false
		// and is logged.
		boolean supported = true;

		switch (event)
			{
			case C3COMMAND :
			case BARCODE :
			case PCLUTILS :
				{
				if (sessionState_ != SESSION_STATES.C3_AWAITING)
					{
					supported = false;
					}
				break;
				}
			case POSMESSAGE :
				{
				// The second line can only raise the first result: a false from the CB_POSMESSAGE
				// test becomes true while C3 is in progress, which covers displays that did not
				// wait for a reply.
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_POSMESSAGE) ? true : false;
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.C3_INPROGRESS) ? true : supported;
				break;
				}
			case GETSTRING :
				{
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_GETSTRING) ? true : false;
				break;
				}
			case SECURITY :
				{
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_SECURITY) ? true : false;
				break;
				}
			case SALESCONFIRMATION :
				{
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_SALESCONFIRMATION) ? true : false;
				break;
				}
			case PRINTTICKET :
				{
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_PRINTTICKET) ? true : false;
				break;
				}
			case DISPLAYIMAGE :
				{
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_DISPLAYIMAGE) ? true : false;
				break;
				}
			case CLEARSCREEN :
				{
				supported = (c3Callbacks_ != null) && (sessionState_ == SESSION_STATES.CB_CLEARSCREEN) ? true : false;
				break;
				}
			default :
				{
				supported = false;
				}
			}

		if (supported == false)
			{
			logger_.warn ("[" + sessionState_ + "] Unexpected event : " + event);
			}

		return supported;
		}

	//------------------------------------------------------------------------

	protected void closeBarcodeInProgress (String tpvNumber, BarcodeStatuses reason)
		{
		// A null terminal number leaves nothing to look up.
		if (tpvNumber == null)
			{
			return;
			}

		// The entry is removed before the close, so a BarcodeCloseThread for the same number finds
		// that it no longer owns the session and skips its own close.
		JC3ApiInterface c3 = barcodeOpenSessions_.remove (tpvNumber);

		if (c3 != null)
			{
			logger_.info ("Barcode Session is in progress -> closing it now ...");
			c3.processC3BcrClose (tpvNumber);

			// A null reason closes silently, as BarcodeOpenThread does when it replaces a session;
			// a reason also sends a closed event, as C3Thread does before running a C3 command.
			if (reason != null)
				{
				sendMessageBarcodeEventClosed (reason);
				}
			}
		}

	//------------------------------------------------------------------------

	protected JC3ApiInterface createC3 (Parameters parms, Enums.ProtocolVersions version)
		{
		// This runs before the flags below are read, so both the flags and the created instance
		// see the updated parameters.
		Parameters.overwriteC3Parameters (parms, c3Params_, version);  // Runtime updates of C3 parameters

		// Simulator mode is chosen only when the message has parameters with stub set to true;
		// missing parameters or a missing or false stub create a network instance.
		boolean simulator = (parms != null) && (parms.getStub() != null) && parms.getStub().booleanValue () == true ? true : false;
		// In simulator mode tickets always go to the logs; otherwise the C3 parameter decides.
		boolean printTicketInLogs = simulator ? true : c3Params_.isC3NetPrintTicketFile ();

		// A fresh C3Callbacks is built for each instance and replaces the previous one.
		c3Callbacks_ = new C3Callbacks (this, logger_, printTicketInLogs);

		if (version.supportsVersion (ProtocolVersions.V1_0))
			{
			c3CallbacksExt_ = new C3CallbacksExt (this, logger_, c3Callbacks_);
			}
		else
			{
			c3CallbacksExt_ = null;
			}

		JC3ApiInterface c3 = null;
		// When the extended callbacks were built, they wrap c3Callbacks_ and are the object the
		// instance receives.
		if (simulator)
			{
			c3 = serverCallbacks_.createC3Sim ( (c3CallbacksExt_ != null ? c3CallbacksExt_ : c3Callbacks_), c3Params_, logger_);
			}
		else
			{
			c3 = serverCallbacks_.createC3Net ( (c3CallbacksExt_ != null ? c3CallbacksExt_ : c3Callbacks_), c3Params_, logger_);

			// TPV IP address from JSON parameters (if any)
			if ( (parms != null) && (parms.getTerminalAddress () != null) )
				{
				// The address must be exactly host and port separated by one colon; for example
				// "terminal:5000" gives "terminal" and "5000". A value with no colon, or with
				// several colons, gives a different part count, and setTerminalIpAddress is not
				// called.
				String split[] = parms.getTerminalAddress ().split (":");

				if ( (split != null) && (split.length == 2) )
					{
					c3.setTerminalIpAddress (split[0], split[1]);
					}
				}
			}

		return c3;
		}

	//------------------------------------------------------------------------

	protected PclUtilsInterface createPclUtils ()
		{
		// Uses the callbacks left by the most recent createC3; both fields are null until a C3
		// instance has been created.
		return serverCallbacks_.createPCLUtils (c3CallbacksExt_ != null ? c3CallbacksExt_ : c3Callbacks_, c3Params_, logger_);
		}

	//------------------------------------------------------------------------

	protected void queueKeyCode (KeyCodes keyCode)
		{
		// The key code comes from a client reply; a missing or unconvertible code is only logged,
		// so nothing is queued for that reply.
		if (keyCode != null)
			{
			C3Keys c3Key = KeyCodes.toC3Key (keyCode);

			if (c3Key != null)
				{
				// c3Callbacks_ is non-null here because isEventExpected rejects callback replies
				// until createC3 has run.
				c3Callbacks_.queueC3Key (c3Key, true);
				}
			else
				{
				logger_.warn ("Failed to convert KeyCode to C3 Key");
				}
			}
		else
			{
			logger_.warn ("KeyCode not provided !");
			}
		}

	//------------------------------------------------------------------------
	// Public API
	//------------------------------------------------------------------------

	public void sessionHasClosed ()
		{
		// Only a running C3 exchange is cancelled; in a CB_ state nothing is queued, and open
		// barcode sessions are not closed here.
		if (sessionState_ == SESSION_STATES.C3_INPROGRESS)  // C3 is in progress
			{
			if (c3Callbacks_ != null)  // Ask C3 to stop
				{
				c3Callbacks_.queueC3Key (C3Keys.C3_KEY_CANCELLATION, true);
				}
			}
		}

	//------------------------------------------------------------------------

	public ServerResults processMessage (String message)
		{
		// Returns RESULT_OK once a message is accepted, even though a command continues on a
		// thread whose response is sent later; otherwise it returns MESSAGE_PARSING_FAILED,
		// MESSAGE_ILLEGAL_STATE or MESSAGE_INVALID. The current state selects the parser: a
		// command is expected only in C3_AWAITING, and a callback reply in any other state.
		logger_.info ("[" + sessionState_ + "] Received JSON : " + message);

		// Parse JSON Message - expecting a command to start the session, or callback responses for an on going session
		Message incoming = sessionState_ == SESSION_STATES.C3_AWAITING ? Parser.parseJsonCommand (message, logger_) :
		                                                                 Parser.parseJsonCallbackResponse (message, logger_);

		// A parse result without an event counts as a parse failure.
		if ( (incoming == null) || (incoming.getEvent () == null) )
			{
			logger_.warn ("Failed to parse message");
			return ServerResults.MESSAGE_PARSING_FAILED;
			}

		// A message whose event is not allowed in the current state is rejected before anything
		// changes, so the builder and the state keep their values.
		if (isEventExpected (incoming.getEvent ()) == false)  // Unexpected JSON event
			{
			logger_.warn ("Unexpected message rejected");
			return ServerResults.MESSAGE_ILLEGAL_STATE;
			}

		// Update protocol version (specified for the session which starts with a command)
		if (sessionState_ == SESSION_STATES.C3_AWAITING)
			{
			// The builder is replaced only when a command starts a session, so every callback
			// request and response in that session uses the command's protocol version.
			builder_ = new Builder (incoming.getProtocolVersion (), logger_);
			}

		// Handle incoming JSON message
		ServerResults result = ServerResults.RESULT_OK;

		if (incoming.getEvent () == Events.C3COMMAND)  // C3 command
			{
			if ( (incoming.getBody () != null) && (incoming.getBody () instanceof C3CommandBody) )
				{
				// Extract C3 command
				JC3ApiC3Cmde c3cmde = C3CommandBody.toC3Command ((C3CommandBody)incoming.getBody (), incoming.getProtocolVersion (), true, logger_);

				// A failed conversion returns MESSAGE_PARSING_FAILED without sending any JSON and
				// leaves the state in C3_AWAITING.
				if (c3cmde == null)
					{
					logger_.error ("Failed to convert JSON message to C3 command");
					result = ServerResults.MESSAGE_PARSING_FAILED;
					}
				else
					{
					// Get TPV number
					String tpvNumber = incoming.getProtocolVersion ().supportsVersion (ProtocolVersions.V0_2) ? c3cmde.getcTermNum () : BCR_TPV_NUMBER_DEFAULT;

					// Start C3 in a new thread
					JC3ApiInterface c3 = createC3 (incoming.getParameters (), incoming.getProtocolVersion ());
					// Update state
					sessionState_ = SESSION_STATES.C3_INPROGRESS;

					// The state becomes C3_INPROGRESS before the thread starts. A second command
					// that arrives meanwhile is therefore rejected by isEventExpected, and this
					// method cannot overwrite a callback state set by the thread.
					new C3Thread (c3, tpvNumber, c3cmde).start ();
					}
				}
			else
				{
				logger_.warn ("Invalid C3 command message");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if (incoming.getEvent () == Events.BARCODE)  // Barcode event
			{
			if ( (incoming.getBody () != null) && (incoming.getBody () instanceof BarcodeCommandBody) )
				{
				Thread barcodeThread = null;

				BarcodeCommandBody barcodeCommand = (BarcodeCommandBody)incoming.getBody ();
				// A barcode command without a terminal number uses the default one.
				String tpvNumber = barcodeCommand.getcTermNum () != null ? barcodeCommand.getcTermNum () : BCR_TPV_NUMBER_DEFAULT;

				if (barcodeCommand.getAction () == BarcodeActions.OPEN)
					{
					// OPEN builds a new C3 instance each time, which also replaces c3Callbacks_;
					// the open itself, and the closing of any session already held under the same
					// number, happen on BarcodeOpenThread.
					JC3ApiInterface c3 = createC3 (incoming.getParameters (), incoming.getProtocolVersion ());
					PclApiBcrSettings settings = BarcodeSettings.getSettings ();
					BarcodeListener listener = new BarcodeListener (this, logger_);

					// With protocol V1_0 or later and the PCL-methods parameter set, no listener
					// is passed to JC3Api; in every other case BarcodeListener is passed.
					PclApiBcrListener pclListener = incoming.getProtocolVersion ().supportsVersion (ProtocolVersions.V1_0) && c3Params_.isPclMethodsToC3Api () ? null : listener;
					barcodeThread = new BarcodeOpenThread (c3, tpvNumber, settings, pclListener);
					}
				else if (barcodeCommand.getAction () == BarcodeActions.CLOSE)
					{
					// This lookup only picks the instance; BarcodeCloseThread checks again that it
					// is still the registered one before closing it.
					JC3ApiInterface c3 = barcodeOpenSessions_.get (tpvNumber);
					if (c3 != null)
						{
						barcodeThread = new BarcodeCloseThread (c3, tpvNumber);
						}
					else
						{
						// With no open session, the NOT_OPEN response is sent at once on the
						// caller's thread and the result stays RESULT_OK.
						sendMessageBarcodeResponse (BarcodeActions.CLOSE, BarcodeStatuses.NOT_OPEN);
						}
					}
				else
					{
					// An unknown action returns MESSAGE_INVALID and sends no JSON response.
					logger_.warn ("Invalid Barcode command action");
					result = ServerResults.MESSAGE_INVALID;
					}

				if (barcodeThread != null)
					{
					barcodeThread.start ();
					}
				}
			else
				{
				logger_.warn ("Invalid Barcode command message");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if ( (incoming.getEvent () == Events.PCLUTILS) && (incoming.getProtocolVersion ().supportsVersion (ProtocolVersions.V0_2) == true) ) // PCL Utils event
			{
			// PCLUTILS is handled only from protocol V0_2; older versions fall through to the
			// invalid-event branch. Every operation here runs on the caller's thread, so its
			// response is sent before processMessage returns.
			if ( (incoming.getBody () != null) && (incoming.getBody () instanceof PclUtilsCommandBody) )
				{
				PclUtilsCommandBody pclCommandBody = (PclUtilsCommandBody)incoming.getBody ();
				PclUtilsInterface pclu = createPclUtils ();

				if (pclCommandBody.getOperation () == PclOperations.GET_DEVICES)
					{
					List<PclDevice> devices = new ArrayList<PclDevice> ();

					// Only USB, WIFI and BLUETOOTH are listed; any other media type, or a null
					// companion array, yields an empty list that is still reported as SUCCESS.
					switch (pclCommandBody.getPclMediaType ())
						{
						case USB :
							{
							// Each companion becomes one PclDevice: USB entries carry a port, IP
							// entries an IP and a MAC address, and Bluetooth entries their address
							// as MAC.
							PclUtilsUsbCompanion[] usbCompanions = pclu.pclUtilsGetUsbCompanions ();
							if (usbCompanions != null)
								{
								for (PclUtilsUsbCompanion usbCompanion : usbCompanions)
									{
									PclDevice pclDevice = new PclDevice ();
									pclDevice.setActivated (usbCompanion.isDeviceActivated ());
									pclDevice.setName (usbCompanion.getDeviceName ());
									pclDevice.setPort (usbCompanion.getDevicePort ());
									devices.add (pclDevice);
									}
								}
							break;
							}
						case WIFI :
							{
							PclUtilsIpCompanion[] ipCompanions = pclu.pclUtilsGetIpCompanions ();
							if (ipCompanions != null)
								{
								for (PclUtilsIpCompanion ipCompanion : ipCompanions)
									{
									PclDevice pclDevice = new PclDevice ();
									pclDevice.setActivated (ipCompanion.isDeviceActivated ());
									pclDevice.setName (ipCompanion.getDeviceName ());
									pclDevice.setIpAddress (ipCompanion.getDeviceIpAddress ());
									pclDevice.setMacAddress (ipCompanion.getDeviceMacAddress ());
									devices.add (pclDevice);
									}
								}
							break;
							}
						case BLUETOOTH :
							{
							PclUtilsBtCompanion[] btCompanions = pclu.pclUtilsGetBtCompanions ();
							if (btCompanions != null)
								{
								for (PclUtilsBtCompanion btCompanion : btCompanions)
									{
									PclDevice pclDevice = new PclDevice ();
									pclDevice.setActivated (btCompanion.isDeviceActivated ());
									pclDevice.setName (btCompanion.getDeviceName ());
									pclDevice.setMacAddress (btCompanion.getDeviceAddress ());
									devices.add (pclDevice);
									}
								}
							break;
							}
						default :
							{
							break;
							}
						}

					sendMessagePclUtilsGetDevicesResponse (PclStatuses.SUCCESS, pclCommandBody.getPclMediaType (), devices);
					}
				else if (pclCommandBody.getOperation () == PclOperations.GET_ACTIVE_DEVICE)
					{
					// The id buffer and the one-element array are out-parameters that
					// pclUtilsGetActivatedCompanion fills.
					StringBuffer id = new StringBuffer ();
					PclMediaTypes[] mediaType = {null};

					if (pclu.pclUtilsGetActivatedCompanion (id, mediaType) == false)
						{
						sendMessagePclUtilsGetActiveDeviceResponse (PclStatuses.FAILED, null, null);
						}
					else
						{
						PclDevice pclDevice = new PclDevice ();
						pclDevice.setActivated (true);

						// USB and Bluetooth ids are reported as the device name, while an IP id is
						// parsed back into name, IP and MAC; any other media type leaves only the
						// activated flag set.
						switch (mediaType[0])
							{
							case USB :
							case BLUETOOTH :
								{
								pclDevice.setName (id.toString ());
								break;
								}
							case IP :
								{
								PclUtilsIpCompanion ipCompanion = pclu.pclUtilsIpCompanionFromPclFormat (id.toString ());
								pclDevice.setName (ipCompanion.getDeviceName ());
								pclDevice.setIpAddress (ipCompanion.getDeviceIpAddress ());
								pclDevice.setMacAddress (ipCompanion.getDeviceMacAddress ());
								break;
								}
							}

						sendMessagePclUtilsGetActiveDeviceResponse (PclStatuses.SUCCESS, Enums.MediaTypes.fromPclMediaTypes (mediaType[0]), pclDevice);
						}
					}
				else if (pclCommandBody.getOperation () == PclOperations.ACTIVATE_DEVICE)
					{
					// Activation needs the more specific body type that carries a device; without
					// that body or without a device, MESSAGE_INVALID is returned and no JSON
					// response is sent.
					if (incoming.getBody () instanceof PclUtilsCommandActivateDeviceBody)
						{
						PclUtilsCommandActivateDeviceBody pclCommandActivateDeviceBody = (PclUtilsCommandActivateDeviceBody)incoming.getBody ();
						PclDevice pclDevice = pclCommandActivateDeviceBody.getPclDevice ();

						if (pclDevice == null)
							{
							result = ServerResults.MESSAGE_INVALID;
							}
						else
							{
							boolean activated = false;

							// Identifiers are tried in a fixed order. The name comes first, then
							// the port for USB, then IP and MAC for WIFI, and then the MAC for
							// Bluetooth. A device with none of these, or any other media type,
							// leaves activated false, so FAILED is sent.
							switch (pclCommandActivateDeviceBody.getPclMediaType ())
								{
								case USB :
									{
									if (pclDevice.getName () != null)
										{
										activated = pclu.pclUtilsActivateUsbCompanionByName (pclDevice.getName ());
										}
									else if (pclDevice.getPort () != null)
										{
										activated = pclu.pclUtilsActivateUsbCompanionByPort (pclDevice.getPort ());
										}

									break;
									}
								case WIFI :
									{
									if (pclDevice.getName () != null)
										{
										activated = pclu.pclUtilsActivateIpCompanionByName (pclDevice.getName ());
										}
									else if (pclDevice.getIpAddress () != null)
										{
										activated = pclu.pclUtilsActivateIpCompanionByIpAddress (pclDevice.getIpAddress ());
										}
									else if (pclDevice.getMacAddress () != null)
										{
										activated = pclu.pclUtilsActivateIpCompanionByMacAddress (pclDevice.getMacAddress ());
										}

									break;
									}
								case BLUETOOTH :
									{
									if (pclDevice.getName () != null)
										{
										activated = pclu.pclUtilsActivateBtCompanionByName (pclDevice.getName ());
										}
									else if (pclDevice.getMacAddress () != null)
										{
										activated = pclu.pclUtilsActivateBtCompanionByAddress (pclDevice.getMacAddress ());
										}

									break;
									}
								}

							sendMessagePclUtilsActivateDeviceResponse (activated ? PclStatuses.SUCCESS : PclStatuses.FAILED);
							}
						}
					else
						{
						result = ServerResults.MESSAGE_INVALID;
						}
					}
				else
					{
					// Any other operation gets a FAILED active-device response, while the result
					// stays RESULT_OK.
					sendMessagePclUtilsGetActiveDeviceResponse (PclStatuses.FAILED, null, null);
					}
				}
			else
				{
				logger_.warn ("Invalid PclUtils command message");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if (incoming.getEvent () == Events.POSMESSAGE)  // Response to POS message
			{
			// The state is set to C3_INPROGRESS before the key is queued, so a CB_ state that the
			// C3 thread sets after reading the key is not overwritten here. Every callback reply
			// below keeps this order, and the state changes even when the reply then proves
			// invalid.
			sessionState_ = SESSION_STATES.C3_INPROGRESS;

			if (incoming.getBody () == null)  // VAL is assumed by default
				{
				c3Callbacks_.queueC3Key (C3Keys.C3_KEY_VALIDATION, true);
				}
			else if (incoming.getBody () instanceof PosMessageRspnBody)  // Others
				{
				KeyCodes keyCode = ((PosMessageRspnBody)incoming.getBody ()).getKeyCode ();
				queueKeyCode (keyCode);
				}
			else
				{
				logger_.warn ("Invalid POS message response");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if (incoming.getEvent () == Events.GETSTRING)  // Response to GET STRING message
			{
			sessionState_ = SESSION_STATES.C3_INPROGRESS;

			if ( (incoming.getBody () != null) && (incoming.getBody () instanceof GetStringRspnBody) )
				{
				GetStringRspnBody body = (GetStringRspnBody)incoming.getBody ();

				if (body.getKeyCode () != null)
					{
					switch (body.getKeyCode ())
						{
						case VAL :
							{
							if (body.getGetString () != null)
								{
								// VAL needs the typed string; a VAL without one queues nothing and
								// returns MESSAGE_INVALID.
								c3Callbacks_.queueString (body.getGetString ());
								}
							else  // Missing string
								{
								logger_.warn ("No string provided !");
								result = ServerResults.MESSAGE_INVALID;
								}

							break;
							}
						case ANN :
							{
							// ANN cancels through the key queue instead of sending a string.
							c3Callbacks_.queueC3Key (C3Keys.C3_KEY_CANCELLATION, true);

							break;
							}
						default :  // Unexpected
							{
							logger_.warn ("Unexpected KeyCode returned !");
							result = ServerResults.MESSAGE_INVALID;
							}
						}
					}
				else
					 {
					logger_.warn ("KeyCode not provided !");
					result = ServerResults.MESSAGE_INVALID;
					}
				}
			else
				{
				logger_.warn ("Invalid GET string response");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if (incoming.getEvent () == Events.SECURITY)
			{
			// Security and sales confirmation replies are reduced to a single key code through
			// queueKeyCode.
			sessionState_ = SESSION_STATES.C3_INPROGRESS;

			if ( (incoming.getBody () != null) && (incoming.getBody () instanceof SecurityRspnBody) )
				{
				KeyCodes keyCode = ((SecurityRspnBody)incoming.getBody ()).getKeyCode ();
				queueKeyCode (keyCode);
				}
			else
				{
				logger_.warn ("Invalid GET security response");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if (incoming.getEvent () == Events.SALESCONFIRMATION)
			{
			sessionState_ = SESSION_STATES.C3_INPROGRESS;

			if ( (incoming.getBody () != null) && (incoming.getBody () instanceof SalesConfirmationRspnBody) )
				{
				KeyCodes keyCode = ((SalesConfirmationRspnBody)incoming.getBody ()).getKeyCode ();
				queueKeyCode (keyCode);
				}
			else
				{
				logger_.warn ("Invalid Sales confirmation response");
				result = ServerResults.MESSAGE_INVALID;
				}
			}
		else if ( (incoming.getEvent () == Events.PRINTTICKET) || (incoming.getEvent () == Events.DISPLAYIMAGE) || (incoming.getEvent () == Events.CLEARSCREEN) )
			{
			sessionState_ = SESSION_STATES.C3_INPROGRESS;
			// These requests return no data, so any reply, whatever its body, is acknowledged with
			// the string OK.
			c3Callbacks_.queueString ("OK");
			}
		else  // Invalid event
			{
			logger_.warn ("Invalid Event");
			result = ServerResults.MESSAGE_INVALID;
			}

		if (result != ServerResults.RESULT_OK)
			{
			logger_.warn ("Failed to process message / either invalid or not supported !");
			}

		return result;
		}

	//------------------------------------------------------------------------
	// Inner classes
	//------------------------------------------------------------------------

	/**
	 * C3 thread that triggers JC3Api.
	 */
	protected class C3Thread extends Thread
		{
		private JC3ApiInterface c3_;
		private String tpvNumber_;
		private JC3ApiC3Cmde c3cmde_;

		//--------------------------------------------------------------------

		public C3Thread (JC3ApiInterface c3, String tpvNumber, JC3ApiC3Cmde c3cmde)
			{
			c3_ = c3;
			tpvNumber_ = tpvNumber;
			c3cmde_ = c3cmde;
			}

		//--------------------------------------------------------------------

		@Override
		public void run ()
			{
			JC3ApiC3Rspn c3rspn = null;

			// A non-empty operation runs the command. An empty one runs processC3Noop instead and
			// builds a response that holds only an error string chosen by the noop's outcome.
			if (JC3ApiUtils.c3FieldEmpty (c3cmde_.getcOperation ()) == false)  // C3 command -> Launch C3
				{
				// Any barcode session under the same terminal number is closed first, and the
				// client is told that the C3 command closed it.
				closeBarcodeInProgress (tpvNumber_, BarcodeStatuses.CLOSED_BY_EVENT_C3COMMAND);
				c3rspn = c3_.processC3Cmde (c3cmde_);

				// Specific handling of local download through CAL2
				if (JC3ApiConstants.C3Operations.findOperation (c3cmde_) == JC3ApiConstants.C3Operations.C3_OPERATION_LOCAL_DOWNLOAD)
					{
					// For a local download, the two user-data fields are joined and trimmed, and
					// the response passes through handleC3LocalDownloadCAL2, which may replace it.
					String data = c3cmde_.getcUserData1 ().concat (c3cmde_.getcUserData2 ()).trim ();
					c3rspn = c3_.handleC3LocalDownloadCAL2 (c3rspn, c3cmde_.getcTermNum (), data);
					}
				}
			else  // No C3 -> Just a NOOP
				{
				boolean result = c3_.processC3Noop ();
				c3rspn = new JC3ApiC3Rspn ();
				c3rspn.setcC3ErrorStr (result ? "0000" : "0311");
				}

			// Send C3 response if any to client application
			if (c3rspn != null)
				{
				// The state returns to C3_AWAITING before the response goes out, so the client
				// may send its next command at once.
				sendMessageC3Response (c3cmde_, c3rspn);
				}
			else
				{
				// A null response still produces an error response, so the client gets an answer
				// in both branches and the state returns to C3_AWAITING.
				sendMessageC3ResponseError (c3cmde_);
				}

			logger_.info ("C3 Thread terminated");
			}
		}

	//------------------------------------------------------------------------

	/**
	 * C3 thread used to open a Barcode reader session.
	 */
	protected class BarcodeOpenThread extends Thread
		{
		private JC3ApiInterface c3_;
		private String tpvNumber_;
		private PclApiBcrSettings bcrSettings_;
		private PclApiBcrListener bcrListener_;

		//--------------------------------------------------------------------

		public BarcodeOpenThread (JC3ApiInterface c3, String tpvNumber, PclApiBcrSettings bcrSettings, PclApiBcrListener bcrListener)
			{
			c3_ = c3;
			tpvNumber_ = tpvNumber;
			bcrSettings_ = bcrSettings;
			bcrListener_ = bcrListener;
			}

		//--------------------------------------------------------------------

		@Override
		public void run ()
			{
			boolean result = false;

			// Because the close is silent (null reason), the client receives only the OPEN
			// response and no closed event for the replaced session.
			closeBarcodeInProgress (tpvNumber_, null);  // closing another session (should it exists with the same TPV number)

			result = c3_.processC3BcrOpen (tpvNumber_, 12000, bcrSettings_, bcrListener_);

			if (result)  // Save session
				{
				// Only a successful open is registered, where CLOSE commands and C3 commands can
				// find it by terminal number.
				barcodeOpenSessions_.put (tpvNumber_, c3_);
				}

			BarcodeStatuses status = result ? BarcodeStatuses.OPENED : BarcodeStatuses.FAILED;
			// The response is sent after the table is updated, so a CLOSE that the client sends on
			// receipt finds the session.
			sendMessageBarcodeResponse (BarcodeActions.OPEN, status);

			logger_.info ("Barcode Open Thread terminated");
			}
		}

	//------------------------------------------------------------------------

	/**
	 * C3 thread used to close a Barcode reader session.
	 */
	protected class BarcodeCloseThread extends Thread
		{
		private JC3ApiInterface c3_;
		private String tpvNumber_;

		//--------------------------------------------------------------------

		public BarcodeCloseThread (JC3ApiInterface c3, String tpvNumber)
			{
			c3_ = c3;
			tpvNumber_ = tpvNumber;
			}

		//--------------------------------------------------------------------

		@Override
		public void run ()
			{
			boolean owned;
			// The check and the removal happen together under the table's lock. If a C3 command or
			// a newer open has removed or replaced the entry since processMessage looked it up,
			// this thread neither removes nor closes a session it no longer holds.
			synchronized (barcodeOpenSessions_)
				{
				owned = (barcodeOpenSessions_.get (tpvNumber_) == c3_);
				if (owned)
					{
					barcodeOpenSessions_.remove (tpvNumber_);
					}
				}

			if (owned)
				{
				c3_.processC3BcrClose (tpvNumber_);
				}

			// CLOSED is reported even when another path has already closed the session.
			sendMessageBarcodeResponse (BarcodeActions.CLOSE, BarcodeStatuses.CLOSED);

			logger_.info ("Barcode Close Thread terminated");
			}
		}

	//------------------------------------------------------------------------
	}

//----------------------------------------------------------------------------
