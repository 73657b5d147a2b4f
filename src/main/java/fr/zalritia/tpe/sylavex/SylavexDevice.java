/*
 * Connects the app's generic payment-device flow to a Sylavex NepClient: it finds the attached
 * terminal, builds an MPOS or AllPos client around one shared SylavexHandler, logs in with a
 * stored login/password or merchant ID, and runs debit or credit transactions. The handler
 * forwards every client callback to whichever SylavexCallback is current, so verification,
 * initialisation and transaction each install their own listener before calling the client, and
 * results arriving while no listener is set are dropped. A transaction started with no listener or
 * no client first runs initialisation, and its TransactionCallback, left in place as listener,
 * resubmits the payment once login succeeds. Each callback allows one retry on connection or
 * update-needed errors, and a spent retry is carried into the resubmitted transaction through
 * resubmitWithoutRetry. Client logs go to a rotating file and to an ELK logger that is pushed at
 * points such as transaction end, cancellation and close.
 */
package fr.zalritia.tpe.sylavex;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.InputType;

import com.alnolix.de.jlog.OneLineFormatter;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.controller.NepClient;
import com.sylavex.common.client.helper.NepClientHelper;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.mpos.controller.MPosClient;

import fr.zalritia.tpe.ConfigMonetique;
import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.ELKLogger;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Payment device that drives a Sylavex client. Every client gets the same SylavexHandler, and the
 * listener set on it decides what a login or transaction result does next, such as finishing
 * configuration or resubmitting a pending transaction.
 */
public class SylavexDevice extends PaymentDevice<SylavexDevice.ConfigMonetiqueSylavex>
{
	/**
	 * Process-wide counter appended to the ticket ID to build each transaction ID; being static,
	 * it is shared by every SylavexDevice and restarts at 1 with the process.
	 */
	private static int TRANSAC_ID = 1;
	/**
	 * Terminal chosen by getConnectedTerminal and cached; null means none was found, which makes
	 * createClient fall back to an AllPosClient and makes login use the connection address
	 * instead.
	 */
	protected ConnectedTerminal terminal;
	/**
	 * Single callback object handed to every client this device creates; swapping its listener
	 * redirects results without rebuilding the client.
	 */
	protected SylavexHandler sylavexHandler = new SylavexHandler();
	/**
	 * Created lazily by createClient and kept until a failed login path sets it to null, which
	 * forces the next initialisation to build a fresh client.
	 */
	protected NepClient client;
	/**
	 * ELK handler attached by the latest getLogger call, kept so the next call can detach it and
	 * so sendLogs can push its buffer.
	 */
	protected ELKHandler elkHandler;
    protected String login, pass;
    /**
     * Set by TransactionCallback.loginEnded just before resubmitting; startExecuteTransaction
     * reads it once and resets it, so the new callback starts with no retry left when the previous
     * one had already used its retry.
     */
    private boolean resubmitWithoutRetry;

    /**
     * Default server fields offered in the configuration form when the stored ones are blank: the
     * QUALIF set in debug builds, the NEPSA set otherwise.
     */
    private static final String URL_NEPWEB_IP_NEPSA = "nepsa1.sylavex.com";
    private static final String URL_NEPWEB_IP_QUALIF = "qualif.sylavex.com";

    private static final String URL_NEPWEB_PORT_NEPSA = "443";
    private static final String URL_NEPWEB_PORT_QUALIF = "443";

    private static final String URL_NEPWEB_ROUTE_NEPSA = "/nepweb/trx?wsdl";
    private static final String URL_NEPWEB_ROUTE_QUALIF = "/nepweb/ws?wsdl";

	public SylavexDevice()
	{
		super(PaymentDeviceType.SYLAVEX);
	}
	
	/**
	 * Resolves the terminal once and fills in what the saved device lacks: its name from the
	 * terminal label and, for Bluetooth with no address yet, the connection of the paired device
	 * carrying that label. save() runs only when one of these changed. It returns true on every
	 * path; a terminal that cannot be found stays null and is handled by createClient and the
	 * login request.
	 */
	protected boolean initTerminal()
	{
		if(terminal == null)
		{
			if(Log_Dev.i()) {
				Log_Dev.i(getClass(), "initTerminal", Utils.logStackTrace());
			}
			if ((terminal = getConnectedTerminal()) != null)
			{
				boolean needSave = false;
				if(Utils.isBlank(deviceName))
				{
					Log_Dev.i(getClass(), "initTerminal", "New device name : "+terminal.getLabel());
					deviceName = terminal.getLabel();
					needSave = true;
				}
				// An empty address means the Bluetooth connection is not yet bound to a device;
				// the lookup goes by the terminal label, and a label with no paired device leaves
				// it unbound.
				if(isBluetooth() && getAddress().length() == 0)
				{
					BluetoothDevice pairedDeviceByName = Utils.BluetoothUtils.getPairedDeviceByName(terminal.getLabel());
					if(pairedDeviceByName != null)
					{
						setConnection(new Connection.CheckConnectionBluetooth(pairedDeviceByName));
						needSave = true;
						Log_Dev.i(getClass(), "initTerminal", "New Bluetooth address : "+pairedDeviceByName.getAddress());
					}
				}
				if(!needSave)
				{
					return true;
				}
				save();
			}
			else
			{
				Log_Dev.i(getClass(), "initTerminal", "KO");
			}
		}
		
		return true;
	}

	/**
	 * The new config reaches the listener only after the user completes the form; if either dialog
	 * is cancelled the listener is not called and the handler reports an error instead.
	 */
	@Override
	protected void startCreateConfigMonetique(final ConfigMonetiqueListener listener)
	{
		final ConfigMonetiqueSylavex config = new ConfigMonetiqueSylavex();
		updateConfigMonetique(config, new Runnable() {
			@Override
			public void run() {
				listener.onResult(config);
			}
		});
	}

	/**
	 * Two-step form: a choice between login/password and merchant-ID authentication, then one
	 * input dialog holding that mode's fields plus the three server fields. On confirmation the
	 * config is selected by UUID and stored with ConfigMonetiqueManager before runnable runs; any
	 * cancel ends in a handler error, so runnable runs only on success.
	 */
	@Override
	protected void updateConfigMonetique(final ConfigMonetiqueSylavex config, final Runnable runnable)
	{
		List<String> itemStrings = Arrays.asList("Login/Password", "Id Marchant");

		this.getHandler().choice(itemStrings, true, new Result<Integer>() {
			@Override
			public void run(final Integer index) {
				// A null index means the choice was dismissed and is handled like cancel.
				if(index != null)
				{
					String inputMesage = "";
					List<String> labels = new ArrayList<>();
					List<String> prevList = new ArrayList<>();
					List<Integer> typeList = new ArrayList<>();
					// Debug builds always prefill fixed placeholder values, ignoring stored ones;
					// otherwise the stored value or an empty string is shown.
					String prevLogin = Utils.isDebug() ? "demo_user" : (Utils.isBlank(config.login) ? "" : config.login);
					String prevPass = Utils.isDebug() ? "PASSWORD_PLACEHOLDER" : (Utils.isBlank(config.pass) ? "" : config.pass);
					String merchantID = Utils.isDebug() ? "MERCHANT_ID_PLACEHOLDER" : (Utils.isBlank(config.merchantID) ? "" : config.merchantID);

					// Index 0 gives five fields (login, pass, ip, port, route); any other index
					// gives four (merchant ID, ip, port, route), which the input offsets below
					// rely on.
					if(index == 0) {
						inputMesage = getString(R.string.login_sylavex);
						labels.add("Login");
						labels.add("Pass");
						prevList.add(prevLogin);
						prevList.add(prevPass);
						typeList.add(InputType.TYPE_CLASS_TEXT);
						typeList.add(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						labels.add("Id Marchant");
						prevList.add(merchantID);
						typeList.add(InputType.TYPE_CLASS_NUMBER);
					}
					labels.add("nepweb_ip");
					labels.add("nepweb_port");
					labels.add("nepweb_route");
					// Blank server fields fall back to the class constants so a new config opens
					// with a complete endpoint.
					prevList.add(Utils.isBlank(config.url_nepweb_ip) ? (Utils.isDebug() ? URL_NEPWEB_IP_QUALIF : URL_NEPWEB_IP_NEPSA) : config.url_nepweb_ip);
					prevList.add(Utils.isBlank(config.url_nepweb_port) ? (Utils.isDebug() ? URL_NEPWEB_PORT_QUALIF : URL_NEPWEB_PORT_NEPSA) : config.url_nepweb_port);
					prevList.add(Utils.isBlank(config.url_nepweb_route) ? (Utils.isDebug() ? URL_NEPWEB_ROUTE_QUALIF : URL_NEPWEB_ROUTE_NEPSA) : config.url_nepweb_route);
					typeList.add(InputType.TYPE_CLASS_TEXT);
					typeList.add(InputType.TYPE_CLASS_NUMBER);
					typeList.add(InputType.TYPE_CLASS_TEXT);
					final String[] values = labels.toArray(new String[labels.size()]);
					String[] prevs = prevList.toArray(new String[prevList.size()]);
					Integer[] types = typeList.toArray(new Integer[typeList.size()]);

					getHandler().input(inputMesage, values, prevs, types, new Result<String[]>() {
						@Override
						public void run(String[] inputs) {
							// Only the fields of the chosen mode are overwritten; the other mode's
							// stored value stays as it was.
							if(index == 0){
								config.login = inputs[0];
								config.pass = inputs[1];
							} else {
								config.merchantID = inputs[0];
							}

							// With a merchant id there is one field less before the server fields
							config.url_nepweb_ip = inputs[2 - index];
							// Worked through: the port is inputs[3] for the login form and
							// inputs[2] for the merchant form; the route likewise sits at 4 or 3.
							config.url_nepweb_port = inputs[3 - index];
							config.url_nepweb_route = inputs[4 - index];
							String uuid = config.getUUID();
							String debug = String.valueOf(config);
							String message = "Nouvelle config monétique : " + uuid + " - " + debug;
							Log_Dev.i(SylavexDevice.class, "updateConfigMonetique",  message);
							setConfigMonetiqueUUID(config.getUUID());
							RCTpe.ConfigMonetiqueManager.add(config);
							runnable.run();
						}

						@Override
						public void cancel() {
							// Buffered client logs are pushed before reporting the cancellation.
							sendLogs();
							getHandler().error("Annulation");
						}
					});
					// Makes the input dialog just opened dismissable by the user.
					getHandler().setCancelable(true);
				} else {
					cancel();
				}
			}

			@Override
			public void cancel() {
				// Dismissing the first choice reports an error with no message.
				getHandler().error(null);
			}
		});
	}
	
	/**
	 * Checks the link by asking the client for terminal information; the answer arrives
	 * asynchronously through the listener installed here, which sets the connection status and
	 * then calls verifierConnexion back.
	 */
	@Override
	protected void startVerifierConnexion(Activity activity, final VerifierConnexion verifierConnexion, Currency currency)
	{
		sylavexHandler.setListener(new SylavexCallback()
		{
			@Override
			public void getTerminalInformationEnded(TerminalInformation terminalInformation)
			{
				// Detaches itself first, so later callbacks are dropped until another operation
				// installs a listener; this also makes the next startExecuteTransaction log in
				// before paying.
				sylavexHandler.listener = null;
				if (terminalInformation != null)
				{
					String supplier = terminalInformation.getSupplier();
					String infos = "SerialNumber : "+terminalInformation.getSerialNumber() + "\n";
					infos += "Model : "+terminalInformation.getModel() + "\n";
					infos += "ClientVersion : "+terminalInformation.getClientVersion() + "\n";
					infos += "FirmwareVersion : "+terminalInformation.getFirmwareVersion() + "\n";
					Log_Dev.i(SylavexDevice.this.getClass(), "getTerminalInformationEnded", "Supplier : "+supplier + "\n" + infos);
					// A non-blank supplier is the only sign of a connected terminal; blank
					// supplier or null information counts as not connected.
					if (!Utils.isBlank(supplier))
					{
						setStatutConnexion(StatutConnexion.CONNECTED);
					}
					else
					{
						setStatutConnexion(StatutConnexion.NOT_CONNECTED);
					}
				}
				else
				{
					Log_Dev.i(SylavexDevice.this.getClass(), "getTerminalInformationEnded", "TerminalInformation null");
					setStatutConnexion(StatutConnexion.NOT_CONNECTED);
				}
				verifierConnexion.onResult();
			}
		});
		// The client must exist before the request; createClient reuses an existing one.
		createClient();
		client.getTerminalInformation();
	}
	
	@Override
	protected Class getClassConfigMonetiqueCompatible()
	{
		return ConfigMonetiqueSylavex.class;
	}
	
	/**
	 * Derives the connection from the cached terminal, so terminal must already be set; Bluetooth
	 * uses the terminal IP field as address, USB passes the label for both arguments, and IP
	 * connectivity leaves connection as it was.
	 */
	@Override
	protected void createConnection()
	{
		if (terminal.getConnectivity() == Connectivity.BT)
		{
			connection = new Connection.CheckConnectionBluetooth(terminal.getIp());
		}
		if (terminal.getConnectivity() == Connectivity.USB)
		{
			connection = new Connection.CheckConnectionUSB(terminal.getLabel(), terminal.getLabel());
		}
	}
	
	/**
	 * Runs after checkConfigMonetique: an invalid config first goes through the form and is saved,
	 * then initialisation starts with the same activity and cash register; a valid config goes
	 * straight to initialisation.
	 */
	@Override
	protected void startExecuteConfiguration(final Activity activity, String caisse)
	{

		final String rCaisse = caisse;
		checkConfigMonetique(new Runnable()
		{
			@Override
			public void run()
			{
				final ConfigMonetiqueSylavex config = getConfigMonetique();
				if (!config.isValid())
				{
					updateConfigMonetique(config, new Runnable() {

						@Override
						public void run() {
							config.save();
							startExecuteInitialisation(activity, rCaisse);
						}
					});
				}
				else
				{
					startExecuteInitialisation(activity, rCaisse);
				}
			}
		});

	}
	
	@Override
	protected void resetOperation()
	{
		// Dropping the listener makes pending client results go nowhere and makes the next
		// transaction log in again, since startExecuteTransaction treats a null listener as
		// needing initialisation.
		if(sylavexHandler != null){
			sylavexHandler.clearListener();
		}
	}
	
	@Override
	protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation paymentOperation, long amount, Currency currency, String ticketID, String pCaisse, Extra[] extras)
	{
		// Captured before setListener replaces it: a null listener means no login has been tracked
		// since the last reset or verification, so login must run again before paying.
		boolean isNull = sylavexHandler.listener == null;
		TransactionCallback transactionCallback = new TransactionCallback(paymentOperation, amount, currency, ticketID);
		// One retry per transaction: a callback created for a resubmission after a used retry
		// starts with canRetry false.
		transactionCallback.canRetry = !resubmitWithoutRetry;
		resubmitWithoutRetry = false;
		sylavexHandler.setListener(transactionCallback);
		ConfigMonetiqueSylavex config = getConfigMonetique();
		// An invalid config leads to the form and then initialisation; the TransactionCallback
		// stays listener, so its successful login resubmits this transaction.
		if (!config.isValid())
		{
			// Only null credentials are named in the log; blank strings or missing server fields
			// give an empty message.
			String irritant = config.login == null ?  "Login is null " : "";
			irritant = irritant.concat(config.pass == null ?  "Pass is null" : "");

			Log_Dev.i(getClass(), "startExecuteTransaction", irritant);
			startExecuteConfiguration(activity, pCaisse);
		}
		else
		{
			if (client == null || isNull)
			{
				// Because the TransactionCallback is already listener, startExecuteInitialisation
				// does not install InitialisationCallback and the login result resubmits this
				// transaction.
				startExecuteInitialisation(activity, pCaisse);
			}
			else
			{
				// Example: ticket "T42" with counter 7 gives "T427" and leaves the counter at 8;
				// each resubmission gets a new ID.
				String transactionID = ticketID + (TRANSAC_ID++);
				if(Log_Dev.i()) {
					Log_Dev.i(getClass(), "startExecuteTransaction", "Login/Pass OK - Client OK - " + transactionID + "\n" + Utils.logStackTrace());
				}
				// Any operation other than DEBIT is sent as CREDIT.
				TransactionType transactionType = paymentOperation == PayCodes.PaymentOperation.DEBIT ? TransactionType.DEBIT : TransactionType.CREDIT;
				// Converts the app currency field by field into the library's currency type.
				com.sylavex.common.client.model.Currency sylavexCurrencyFormat = new com.sylavex.common.client.model.Currency(currency.symbol, currency.decimals, currency.codeInt);
				TransactionRequest transactionRequest = new TransactionRequest(transactionType, amount, sylavexCurrencyFormat, false, transactionID);
				// Only exceptions thrown by the call are caught here; transaction results,
				// including failures, come back through transactionEnded.
				try {
					client.startTransaction(transactionRequest);
				} catch (Exception e){
					e.printStackTrace();
					getHandler().error(getString(R.string.error_occur));
				}
			}
		}
	}
	
	@Override
	public void onDeleted()
	{
		// Logs off and shuts down the client before the device goes away; logs are pushed once
		// more after closeAll.
		super.onDeleted();
		closeAll();
		sendLogs();
	}
	
	@Override
	public boolean needInitialisation()
	{
		// Returns false; login runs on demand from startExecuteTransaction and
		// startExecuteConfiguration.
		return false;
	}

	/**
	 * Logs the client in; the retry paths call it with null activity and caisse. It installs
	 * InitialisationCallback only when no listener is set, so a TransactionCallback waiting to
	 * resubmit keeps the login result. An invalid config is routed to configuration, which returns
	 * here once saved.
	 */
	@Override
	public void startExecuteInitialisation(Activity activity, String caisse)
	{
		if (sylavexHandler.listener == null)
		{
			sylavexHandler.setListener(new InitialisationCallback());
		}
		ConfigMonetiqueSylavex config = getConfigMonetique();
		if (!config.isValid())
		{
			startExecuteConfiguration(activity, caisse);
		}
		else
		{
			createClient();
			// createClient has already tried to find the terminal when it was unknown; this call
			// also fills in a missing device name or Bluetooth address.
			boolean initTerminal = initTerminal();
			if (!initTerminal)
			{
				Log_Dev.e(getClass(), "startExecuteInitialisation", "Impossible de detecter le terminal");
				getHandler().error("\u00c9chec avec erreur inconnue");
			}
			else
			{
				Log_Dev.i(getClass(), "startExecuteInitialisation", "Terminal : " + terminal);
				String supplierName = config.login;
				// Debug builds send the current date, formatted by the inherited formatter, as
				// supplier name instead of the login.
				if (Utils.isDebug())
				{
					supplierName = formatter.format(new Date());
				}
                // One server in "ip:port" + route form, e.g.
                // "qualif.sylavex.com:443/nepweb/ws?wsdl", so the route has to start with "/".
                String[] servers = {config.url_nepweb_ip + ":" + config.url_nepweb_port + config.url_nepweb_route};
				// Four login variants: login/password unless a merchant ID is set, and with no
				// detected terminal the connection address stands in for it; all use a single
				// server with FIRST_ALIVE balancing.
				if(terminal == null){
					if(Utils.isBlank(config.merchantID)){
						client.login(new LoginRequest(config.login, config.pass, null, servers, LoadBalancingAlgorithm.FIRST_ALIVE, connection.getAddress(), supplierName));
					} else {
						LoginRequest loginRequest = new LoginRequest(config.merchantID, servers, LoadBalancingAlgorithm.FIRST_ALIVE, connection.getAddress());
						loginRequest.setSupplierName(supplierName);
						client.login(loginRequest);
					}

				} else {
					if(Utils.isBlank(config.merchantID)){
						client.login(new LoginRequest(config.login, config.pass, null, servers, LoadBalancingAlgorithm.FIRST_ALIVE, terminal, supplierName ));
					} else {
						// The merchant-ID request takes the terminal IP in the constructor and the
						// terminal object through a separate setter.
						LoginRequest loginRequest = new LoginRequest(config.merchantID, servers, LoadBalancingAlgorithm.FIRST_ALIVE, terminal.getIp());
						loginRequest.setConnectedTerminal(terminal);
						client.login(loginRequest);
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing while a client exists; otherwise resolves the terminal and builds an MPosClient
	 * for MPOS terminals, started at once, or an AllPosClient for other terminals or when none was
	 * found. Each new client gets the shared handler and a logger rebuilt by getLogger.
	 */
	private void createClient()
	{
		if(client != null){
			return;
		}
		if (terminal == null)
		{
			initTerminal();
		}
		if (terminal == null)
		{
			Log_Dev.i(getClass(), "startExecuteInitialisation", "Client = new AllPosClient");
			client = new AllPosClient(sylavexHandler, getLogger(), RCTpe.getContext(), true);
		}
		else
		{
			if (terminal.getClientType() == ClientType.MPOS)
			{
				Log_Dev.i(getClass(), "startExecuteInitialisation", "Client = new MPosClient");
				client = new MPosClient(sylavexHandler, getLogger(), true, RCTpe.getContext());
				client.start();
			}
			else
			{
				Log_Dev.i(getClass(), "startExecuteInitialisation", "Client = new AllPosClient");
				client = new AllPosClient(sylavexHandler, getLogger(), RCTpe.getContext(), true);
			}
		}
	}
	
	/**
	 * Only an AllPosClient is shut down; any exception is printed and swallowed so closeAll can go
	 * on to push logs.
	 */
	private void shutdown()
	{
		Log_Dev.i(getClass(), "shutdown");
		try
		{
			if (client instanceof AllPosClient)
			{
				((AllPosClient) client).shutdown();
			}
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
		
	}
	
	/**
	 * Any exception is ignored, including one from a null client, so closeAll always reaches
	 * shutdown and sendLogs.
	 */
	private void logoff(){
		Log_Dev.i(getClass(), "logoff");
		try
		{
			client.logoff();
		}
		catch (Exception ignored)
		{
		}
	}
	
	/**
	 * Logs off, shuts down, then pushes logs so the closing steps' log lines are sent too; callers
	 * set client to null themselves when they want a new one.
	 */
	private void closeAll()
	{
		Log_Dev.i(getClass(), "closeAll");
		logoff();
		shutdown();
		sendLogs();
	}
	
	private boolean isSuccessful(SylavexResponse response)
	{
		return response.isSuccessful();
	}
	
	/**
	 * Resolution order: the extended result code if present; else the first code of the extended
	 * result list, through the int overload; else the generic error. An untranslatable first code
	 * gives the generic message with the code appended, and extra codes are only logged. Example:
	 * list [41, 99] yields the message for 41 and ignores 99.
	 */
	private String translateError(SylavexResponse response)
	{
        Log_Dev.w(getClass(), "translateError", response.toString());
        ExtendedResult extendedResultCode = response.getExtendedResultCode();
		if (extendedResultCode != null)
		{
			return translateError(extendedResultCode);
		}
		else
		{
			List<Integer> extendedResultList = response.getExtendedResultList();
			if (!extendedResultList.isEmpty())
			{
				int firstCode = extendedResultList.get(0);
				String err = translateError(firstCode);
				if(err != null){
					return err;
				}

				if(extendedResultList.size() > 1)
				{
					StringBuilder sb = new StringBuilder("{ ");
					sb.append(Utils.StringUtils.join(" , ", extendedResultList));
					sb.append(" }");
					Log_Dev.w(getClass(), "translateError", "Erreurs Sylavex :\n"+sb.toString());
				}
				// A code with no translation becomes the generic message plus the code, e.g.
				// "…\n<br/>Code Sylavex : 12345".
				return getString(R.string.error_occur)+"\n<br/>Code Sylavex : "+firstCode;
			}
			else
			{
				return getString(R.string.error_occur);
			}
		}
	}
	
	/**
	 * Four numeric codes have local messages checked before the library mapping; others go through
	 * ExtendedResult.fromInt, and a null result means no mapping, which the caller turns into the
	 * generic message plus code.
	 */
	private String translateError(int code)
	{
		String message;
		switch (code)
		{
			case 0: message = "Échec avec erreur inconnue"; break;
			case 52: message = "Transaction duppliquée"; break;
			case 41: message = "Carte non gérée"; break;
			case 39: message = "Carte muette"; break;
			default:
				ExtendedResult extendedResult = ExtendedResult.fromInt(code);
				message = extendedResult != null ? translateError(extendedResult) : null;
				break;
		}
		return message;
	}
	
	/**
	 * Maps each known result to a French user message; any constant not listed falls back to its
	 * enum name, so the result is never null.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private String translateError(ExtendedResult extendedResult)
	{
		String message;
		switch (extendedResult)
		{
			case SYS_NOTHING:
				message = "Pas de résultat";
				break;
			case SYS_ACCEPTED:
				message = "Accepté";
				break;
			case SYS_REFUSED:
				message = "L'opération a été refusé par le serveur";
				break;
			case SYS_ERROR:
				message = "Erreur technique";
				break;
			case SYS_FATAL:
				message = "Erreur grave";
				break;
			case SYS_MANDATORY_PARAMETER_MISSING:
				message = "Un paramètre non optionnel est manquant";
				break;
			case SYS_BAD_REQUEST:
				message = "Le format de la requête est incorrect";
				break;
			case SYS_CHANGES_DONE:
				message = "L'opération n'a pas aboutie mais des informations ont été modifiées en base";
				break;
			case SYS_UPDATE_NEEDED:
				message = "Un nouveau login est nécessaire avant de répéter l'opération";
				break;
			case AcceptedOffline:
				message = "Accepté sans appel";
				break;
			case AcceptedOnline:
				message = "Accepté avec appel";
				break;
			case CurrencyNotManaged:
				message = "La devise n'est pas supportée par le contrat";
				break;
			case ContextError:
				message = "Information contextuelle incorrecte";
				break;
			case TransactionNotAllowed:
				message = "Transaction non permise";
				break;
			case PanLengthIncorrect:
				message = "Longueur du PAN incorrecte";
				break;
			case LuhnKeyIncorrect:
				message = "Longueur de la clé de Luhn incorrecte";
				break;
			case EndOfValidityError:
				message = "Date de fin de validité expirée";
				break;
			case BinForbidden:
				message = "BIN interdit";
				break;
			case BinRefused:
				message = "BIN refusé";
				break;
			case CardForbidden:
				message = "Carte interdite";
				break;
			case CardRefused:
				message = "Carte refusée";
				break;
			case AuthorizationIncident:
				message = "Incident d'autorisation";
				break;
			case AuthorizationRefused:
				message = "Refus d'autorisation";
				break;
			case AuthorizationForbidden:
				message = "Carte interdite suite à autorisation";
				break;
			case AMOUNT_TOO_HIGH:
				message = "Montant trop élevé";
				break;
			case AMOUNT_TOO_LOW:
				message = "Montant trop faible";
				break;
			case TrsToReverseNotFound:
				message = "Transaction à annuler non trouvée";
				break;
			case TrsAlreadyVoided:
				message = "Transaction à annuler déjà annulée";
				break;
			case EffectiveDateNotReached:
				message = "Date de validité non atteinte";
				break;
			case UserAbort:
				message = "Abandon";
				break;
			case MerchantAbort:
				message = "Abandon caisse";
				break;
			case CvvInvalid:
				message = "Cryptogramme invalide";
				break;
			case CardRemoved:
				message = "Carte arrachée";
				break;
			case OfflineTrs:
				message = "Transaction dégradée";
				break;
			case ForeignCard:
				message = "Carte étrangère";
				break;
			case AidUnknown:
				message = "AID inconnu";
				break;
			case DueDateAfterEndOfValidity:
				message = "Date requise après la date de fin validité";
				break;
			case BinUnknown:
				message = "BIN inconnu";
				break;
			case THREE_D_AUTHENTICATION_NEEDED:
				message = "3DSecure nécessaire";
				break;
			case INCORRECT_PASSWORD:
				message = "Mot de passe incorrect";
				break;
			case LOCKED_ACCOUNT:
				message = "Compte bloqué";
				break;
			case SESSION_TIMEOUT:
				message = "Jeton temporaire expiré";
				break;
			case AUTHENTICATION_ERROR:
				message = "Erreur technique d'authentification";
				break;
			case UNKNOWN_ACCOUNT:
				message = "Compte commerçant inconnu";
				break;
			case NO_ACCESS:
				message = "Niveau de privilège requis insuffisant";
				break;
			case EXPIRED_PASSWORD:
				message = "La date de validité du mot de passe a expiré";
				break;
			case UNKNOWN_TERMINAL:
				message = "Terminal inconnu";
				break;
			case UNKNOWN_TERMINAL_MODEL:
				message = "Modèle de terminal inconnu";
				break;
			case INACTIVE_TERMINAL:
				message = "Terminal inactif";
				break;
			case STORE_UNKNOWN:
				message = "Ilot inconnu";
				break;
			case STORE_EMPTY:
				message = "Ilot non renseigné";
				break;
			case UnknownKey:
				message = "Clé cryptographique inconnue";
				break;
			case MAC_ERROR:
				message = "Problème d'intégrité de message entre le terminal et le serveur";
				break;
			case SignError:
				message = "Erreur de signature";
				break;
			case Sys_Already:
				message = "Objet existant déjà dans le système";
				break;
			case Sys_Forbidden:
				message = "Opération demandée interdite";
				break;
			case Sys_Inactive:
				message = "Activation de contrat en échec";
				break;
			case Sys_Timeout:
				message = "Pas de réponse dans le délai imparti";
				break;
			case Sys_ConnectionError:
				message = "Échec de connexion au terminal";
				break;
			case Sys_CommunicationError:
				message = "Échec de dialogue avec le terminal";
				break;
			case Sys_Busy:
				message = "Transacton déjà en cours";
				break;
			case Sys_NepsaConnectionError:
				message = "Échec de connexion au serveur Sylavex";
				break;
			case Reference_NotFound:
				message = "Dossier non trouvé";
				break;
			case Reference_NotClosed:
				message = "Dossier non clôturé";
				break;
			case Sys_NepsaTimeoutCompletion:
				message = "Pas de réponse dans le délai imparti lors de l'enregistrement de la transaction";
				break;
			case OfflineRequirementsNotMet:
				message = "Prérequis mode dégradé non atteint";
				break;
			case InvalidMerchantTransactionID:
				message = "Identifiant de transaction invalide";
				break;
			case InvalidMerchantPrivateData:
				message = "Identifiant invalide";
				break;
			default:
				message = extendedResult.name();
				break;
		}
		return message;
	}

	
	/**
	 * Returns the cached terminal or searches the terminals the library detects. A saved device
	 * name must match a label exactly; without a name, a single terminal of the expected
	 * connectivity is taken, or for Bluetooth the first candidate paired with the phone. Returns
	 * null when nothing qualifies.
	 */
	private ConnectedTerminal getConnectedTerminal()
	{
		if (terminal != null)
		{
			return terminal;
		}
		
		Log_Dev.i(getClass(), "getConnectedTerminal", "["+deviceName+" : "+getConnection().getType().name()+"]");
		
		// Expected connectivity from the saved connection type: Bluetooth, Ethernet as IP,
		// anything else USB.
		Connectivity detection;
		if(isBluetooth()){
			detection = Connectivity.BT;
		} else if(isEthernet()){
			detection = Connectivity.IP;
		} else {
			detection = Connectivity.USB;
		}

        List<ConnectedTerminal> terminals = NepClientHelper.getConnectedTerminalList(RCTpe.getContext());
		Log_Dev.i(getClass(), "getConnectedTerminal", "Terminals detected "+terminals.size());
		ConnectedTerminal current = null;
		
		List<ConnectedTerminal> possibles = new ArrayList<>();
		// With a non-null device name only an exact label match counts and possibles stays empty,
		// so an unmatched name ends in null; without a name, terminals of the expected
		// connectivity are collected.
		for (ConnectedTerminal ct : terminals)
		{
			if(deviceName != null)
			{
				if (deviceName.equals(ct.getLabel()))
				{
					Log_Dev.i(getClass(), "getConnectedTerminal", "Found terminal : "+ct.getLabel());
					return ct;
				}
			}
			else 
			{
				if (ct.getConnectivity() == detection)
				{
					possibles.add(ct);
				}
			}
			
		}
		Log_Dev.i(getClass(), "getConnectedTerminal", "No terminal matching deviceName : "+deviceName);
		
		// A single candidate is taken as is, even for Bluetooth, without checking pairing.
		if(current == null && possibles.size() == 1)
		{
			current = possibles.get(0);
			Log_Dev.i(getClass(), "getConnectedTerminal", "Found 1 terminal matching connectivity : "+current.getLabel());
		}
		// Several Bluetooth candidates: the first, in detection order, whose label matches a
		// paired device wins.
		if(current == null && isBluetooth() && !possibles.isEmpty())
		{
			Log_Dev.i(getClass(), "getConnectedTerminal", "Searching in Bluetooth terminals");
			for (ConnectedTerminal possible : possibles)
			{
				BluetoothDevice device = Utils.BluetoothUtils.getPairedDeviceByName(possible.getLabel());
				if(device != null)
				{
					current = possible;
					Log_Dev.i(getClass(), "getConnectedTerminal", "Found terminal connected : "+possible.getLabel());
					break;
				}
				Log_Dev.i(getClass(), "getConnectedTerminal", "Found terminal not connected : "+possible.getLabel());
			}
		}
		
		if(current == null){
			Log_Dev.i(getClass(), "getConnectedTerminal", "Found no terminal");
		}
		
		return current;
	}
	
	/**
	 * Rebuilds the handlers of the shared "Sylavex" logger each time a client is created: previous
	 * file handlers and the previous ELK handler are removed and closed first, so handlers do not
	 * pile up across clients. Either new handler may fail on its own; the failure is logged and
	 * the logger is returned with whatever was added.
	 */
	private Logger getLogger()
	{
		Logger logger = Logger.getLogger("Sylavex");
		for (Handler handler : logger.getHandlers())
		{
			// Handlers of other types on this logger are left in place.
			if (handler instanceof FileHandler || handler == elkHandler)
			{
				logger.removeHandler(handler);
				handler.close();
			}
		}
		try
		{
            String fileName;
            // External storage is preferred when writable, else the internal home directory.
            if(JC3ApiUtilsAndroid.isExternalStorageWritable()){
                fileName = JC3ApiUtilsAndroid.getExternalHomeDirectory(RCTpe.getContext()) + File.separator + "sylavex.log";
            } else {
                fileName = JC3ApiUtilsAndroid.getInternalHomeDirectory(RCTpe.getContext()) + File.separator + "sylavex.log";
            }
			// Up to 5 files of about 1,000,000 bytes, appended to. With a count above 1 and no %g
			// in the name, java.util.logging adds the generation number, giving sylavex.log.0 to
			// sylavex.log.4.
			FileHandler fileHandler = new FileHandler(fileName, 1_000_000, 5, true);
			fileHandler.setFormatter(new MyOneLineFormatter());
			logger.addHandler(fileHandler);
		}
		catch (Exception e)
		{
			Log_Dev.e(SylavexDevice.class, "getLogger", e.getMessage());
			e.printStackTrace();
		}
		try
		{
			elkHandler = new ELKHandler(this);
			logger.addHandler(elkHandler);
		}
		catch (Exception e)
		{
			Log_Dev.e(SylavexDevice.class, "getLogger", e.getMessage());
			e.printStackTrace();
		}
        
		return logger;
	}
	
	protected void sendLogs()
	{
		if (elkHandler != null)
		{
			elkHandler.send();
		}
	}
	
	/**
	 * Formats one record per line: level character, space, bracketed timestamp, the sequence
	 * number between underscores, then the message; the timestamp is taken at formatting time, not
	 * from the record.
	 */
	private static class MyOneLineFormatter extends Formatter
	{
		@Override
		public synchronized String format(LogRecord record)
		{
			return new StringBuffer().append(OneLineFormatter.getLevelToChar(record.getLevel())).append(' ').append("[" + Utils.dateAndTimeMillisFormatter.format(new Date()) + "]").append(" _").append(record.getSequenceNumber()).append("_ ").append(formatMessage(record)).append('\n').toString();
		}
	}
	
	/**
	 * Sylavex credentials and server settings. Either a merchant ID or a login/password pair is
	 * used.
	 */
	public static class ConfigMonetiqueSylavex extends ConfigMonetique
	{
		public static final String PROTOCOLE = "SYLAVEX";
        /**
         * JSON keys for the stored parameters; AUTH_TYPE and LOGIN_PASSWORD are written by
         * paramsToJSON but not read back by update.
         */
        protected static final String MERCHANT_ID = "merchant_id";
		protected static final String LOGIN = "login";
		protected static final String PASS = "pass";
		protected static final String AUTH_TYPE = "auth_type";
        protected static final String LOGIN_PASSWORD = "login_password";
        protected static final String URL_NEPWEB_IP = "nepweb_ip";
        protected static final String URL_NEPWEB_PORT = "nepweb_port";
        protected static final String URL_NEPWEB_ROUTE = "nepweb_route";

		/**
		 * Null or blank until filled by the form or by update; isValid decides which combination
		 * is usable.
		 */
		public String login, pass, merchantID, url_nepweb_ip, url_nepweb_port, url_nepweb_route;
		
		public ConfigMonetiqueSylavex()
		{
			super(PROTOCOLE);
		}

        /**
         * Every field is reassigned from the nested "params_config" object rather than from params
         * itself.
         */
        @Override
        public void update(JSONObject params)
        {
            super.update(params);
            JSONObject paramsConfig = Utils.JSONUtils.getJSONObject(params, "params_config");
            this.login = Utils.JSONUtils.getString(paramsConfig, LOGIN);
            this.pass = Utils.JSONUtils.getString(paramsConfig, PASS);
            this.merchantID = Utils.JSONUtils.getString(paramsConfig, MERCHANT_ID);
            this.url_nepweb_ip = Utils.JSONUtils.getString(paramsConfig, URL_NEPWEB_IP);
            this.url_nepweb_port = Utils.JSONUtils.getString(paramsConfig, URL_NEPWEB_PORT);
            this.url_nepweb_route = Utils.JSONUtils.getString(paramsConfig, URL_NEPWEB_ROUTE);
        }

        /**
         * Writes the fields flat; auth_type is derived: login_password when merchantID is blank,
         * merchant_id otherwise.
         */
        @Override
        public JSONObject paramsToJSON()
        {
            JSONObject params = new JSONObject();
            Utils.JSONUtils.put(params, LOGIN, this.login);
            Utils.JSONUtils.put(params, PASS, this.pass);
            Utils.JSONUtils.put(params, MERCHANT_ID, this.merchantID);
            Utils.JSONUtils.put(params, URL_NEPWEB_IP, this.url_nepweb_ip);
            Utils.JSONUtils.put(params, URL_NEPWEB_PORT, this.url_nepweb_port);
            Utils.JSONUtils.put(params, URL_NEPWEB_ROUTE, this.url_nepweb_route);
            Utils.JSONUtils.put(params, AUTH_TYPE, Utils.isBlank(merchantID) ? LOGIN_PASSWORD : MERCHANT_ID);
            return params;
        }

        /**
         * Built from the login alone, whichever auth mode is used.
         */
        @Override
        protected String createName()
        {
            return "Configuration Sylavex : "+login;
        }

        /**
         * Valid when a merchant ID is set or both login and pass are, and all three server fields
         * are non-blank, then the base check decides. Example: merchant ID set, login blank and
         * server fields filled passes both local checks.
         */
        @Override
        public boolean isValid() {
            if(Utils.isBlank(merchantID) && (Utils.isBlank(login) || Utils.isBlank(pass))){
                return false;
            }
            if(Utils.isBlank(url_nepweb_ip) || Utils.isBlank(url_nepweb_port) || Utils.isBlank(url_nepweb_route)){
                return false;
            }
            return super.isValid();
        }
    }
	
	/**
	 * Bridges java.util.logging to ELKLogger: publish adds the raw record message to its buffer,
	 * flush and close flush it, and send pushes it; closing alone does not send.
	 */
	private static class ELKHandler extends Handler
	{
		private ELKLogger elk;
		
		private ELKHandler(PaymentDevice device)
		{
			this.elk = new ELKLogger(device);
			setFormatter(new MyOneLineFormatter());
		}
		
		@Override
		public void publish(LogRecord record)
		{
			elk.add(record.getMessage());
		}
		
		@Override
		public void flush()
		{
			elk.flush();
		}
		
		@Override
		public void close() throws SecurityException
		{
			flush();
		}
		
		public void send()
		{
			elk.send();
		}
	}

    /**
     * Never returns null: a missing config or any exception yields a new empty one, which fails
     * isValid and so sends callers into configuration.
     */
    @Override
    public ConfigMonetiqueSylavex getConfigMonetique() {
        try{
            ConfigMonetiqueSylavex config = super.getConfigMonetique();
            if(config == null){
                return new ConfigMonetiqueSylavex();
            }
            return config;
        } catch (Exception e){
            Log_Dev.e(SylavexDevice.class, "getConfigMonetique", e.getMessage());
            return new ConfigMonetiqueSylavex();
        }
    }

    /**
     * Handles the login started by startExecuteInitialisation when no transaction is waiting.
     * Success pushes logs and reports configuration success. A connection error or update-needed
     * result is retried once by logging in again with the same client, since this callback stays
     * listener; other failures close the client and drop it before a last retry or the error.
     */
    private class InitialisationCallback extends SylavexCallback {
		@Override
		public void loginEnded(LoginResponse loginResponse)
		{
			Log_Dev.i(SylavexDevice.this.getClass(), "InitialisationCallback.loginEnded", loginResponse.toString());
			if (isSuccessful(loginResponse))
			{
				sendLogs();
				successConfiguration();
			}
			else
			{
				ExtendedResult extendedResultCode = loginResponse.getExtendedResultCode();
				if (canRetry && extendedResultCode == ExtendedResult.Sys_ConnectionError) {
					canRetry = false;
					startExecuteInitialisation(null, null);
				} else if (canRetry && extendedResultCode == ExtendedResult.SYS_UPDATE_NEEDED) {
					canRetry = false;
					startExecuteInitialisation(null, null);
				} else {
					closeAll();
					client = null;
					// A POSMate connection error with a known terminal gets one retry with the
					// other client type: the terminal is rebuilt with the same connectivity and
					// label, and since client is now null createClient builds the other class.
					if(terminal != null && extendedResultCode == ExtendedResult.POSMATE_CONNECTION_ERROR && canRetry){
						// Retry once with the other client type
						canRetry = false;
						ClientType newClientType = terminal.getClientType() == ClientType.MPOS ? ClientType.ALLPOS : ClientType.MPOS;
						terminal = new ConnectedTerminal(terminal.getConnectivity(), newClientType, terminal.getLabel());
						startExecuteInitialisation(null, null);
					} else if (canRetry && extendedResultCode == ExtendedResult.SYS_UPDATE_NEEDED) {
						canRetry = false;
						startExecuteInitialisation(null, null);
					} else {
						// No retry left: the translated login error is shown.
						getHandler().error(translateError(loginResponse));
					}
				}
			}
		}
	}
	
	/**
	 * Base listener that answers the client's blocking UI requests through the app handler and
	 * only logs results; subclasses override the result methods they act on. canRetry grants one
	 * retry per callback instance.
	 */
	private abstract class SylavexCallback implements UICallback
	{
		/**
		 * Holds at most three answers; it is cleared before each question so only the answer to
		 * the current one is read.
		 */
		private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(3);

		protected boolean canRetry = true;

		/**
		 * Blocks the calling thread until the user answers or timer milliseconds pass, returning
		 * null on timeout or interruption; being synchronized, two waits on one callback run one
		 * after the other.
		 */
		protected final synchronized String awaitForResponse(long timer) {
			Log_Dev.d(SylavexDevice.this.getClass(), "awaitForResponse", "Timer : " + timer);
			String response = null;
			try {
				response = queue.poll(timer, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e){}
			return response;
		}
		
		@Override
		public String postUIRequest(final UIRequest uiRequest)
		{
			Log_Dev.d(SylavexDevice.this.getClass(), "postUIRequest", uiRequest.toString());
			String message = uiRequest.getMessage();
			ActionType actionType = uiRequest.getActionType();
			if (actionType == ActionType.QUESTION || actionType == ActionType.MENU)
			{
				queue.clear();
				final String[] labels = uiRequest.getLabelList();
				final String i = labels[0];
				if (labels.length == 1)
				{
					getHandler().question(message, i, null, new Result<Boolean>() {
						@Override
						public void run(Boolean o) {
							queue.add(i);
						}
						@Override
						public void cancel() {
							queue.add("");
						}
					});
				}
				else if (labels.length == 2)
				{
					final String j = labels[1];
					getHandler().question(message, i, j, new Result<Boolean>() {
						@Override
						public void run(Boolean o) {
							// A null answer counts as no and picks the second label.
							String reponse = (o != null && o) ? i : j;
							queue.add(reponse);
						}
						@Override
						public void cancel() {
							queue.add("");
						}
					});
				}
				else
				{
					final List<String> myListe = Arrays.asList(labels);
					getHandler().choice(myListe, false, new Result<Integer>() {
						@Override
						public void run(Integer o) {
							// A null index picks the first label.
							if(o == null){
								o = 0;
							}
							String reponse = myListe.get(o);
							queue.add(reponse);
						}

						@Override
						public void cancel() {
							queue.add("");
						}
					});
				}
			}
			else if (actionType == ActionType.MESSAGE)
			{
				getHandler().displayMessage(message);
				return null;
			}
			else
			{
				getHandler().error("ActionType error");
				return null;
			}
			// Only question and menu requests reach this wait.
			return awaitForResponse(uiRequest.getTimeoutMs());
		}
		
		@Override
		public void loginEnded(LoginResponse loginResponse)
		{
			Log_Dev.d(SylavexDevice.this.getClass(), "loginEnded", loginResponse.toString());
		}
		
		@Override
		public void transactionEnded(TransactionResponse transactionResponse)
		{
			Log_Dev.d(SylavexDevice.this.getClass(), "transactionEnded", transactionResponse.toString());
		}
		
		@Override
		public void getTerminalInformationEnded(TerminalInformation terminalInformation)
		{
			Log_Dev.d(SylavexDevice.this.getClass(), "getTerminalInformationEnded", terminalInformation.toString());
		}

		@Override
		public void fetchLocalTransactionListEnded(int id) {
			Log_Dev.d(SylavexDevice.this.getClass(), "fetchLocalTransactionListEnded", "i : "+id);

		}
	}
	
	/**
	 * The one UICallback every client holds; each call goes to the current listener, and with no
	 * listener results are dropped and UI requests get null.
	 */
	protected class SylavexHandler implements UICallback
	{
		private SylavexCallback listener;
		
		public void clearListener()
		{
			Log_Dev.i(SylavexHandler.class, "clearListener", Utils.logStackTrace());
			listener = null;
		}
		
		/**
		 * With info logging on, a null listener fails here because its class name is read;
		 * clearListener is the way to detach.
		 */
		public void setListener(SylavexCallback listener)
		{
			if(Log_Dev.i()) {
				String simpleName = listener.getClass().getSimpleName();
				String s = Utils.logStackTrace();
				Log_Dev.i(SylavexHandler.class, "setListener", simpleName + "\n" + s);
			}
			this.listener = listener;
		}

		@Override
		public String postUIRequest(UIRequest uiRequest)
		{
			String response = null;
			if (listener != null)
			{
				response = listener.postUIRequest(uiRequest);
			}
			return response;
		}

		@Override
		public void loginEnded(LoginResponse loginResponse)
		{
			if (listener != null)
			{
				listener.loginEnded(loginResponse);
			}
		}

		@Override
		public void transactionEnded(TransactionResponse transactionResponse)
		{
			if (listener != null)
			{
				listener.transactionEnded(transactionResponse);
			}
		}

		@Override
		public void getTerminalInformationEnded(TerminalInformation terminalInformation)
		{
			if (listener != null)
			{
				listener.getTerminalInformationEnded(terminalInformation);
			}
		}

		@Override
		public void fetchLocalTransactionListEnded(int i)
		{
			if (listener != null)
			{
				listener.fetchLocalTransactionListEnded(i);
			}
		}
	}
	

	/**
	 * Keeps one payment's parameters so it can resubmit it after a successful login. Login and
	 * transaction failures share the one-retry rule for connection errors and update-needed
	 * results; an unrecoverable login failure also closes and drops the client, while a failed
	 * transaction keeps it.
	 */
	protected class TransactionCallback extends SylavexCallback
	{
		private PayCodes.PaymentOperation paymentOperation;
		/**
		 * Amount as passed to startExecuteTransaction, resubmitted unchanged.
		 */
		private long montantC3;
		private Currency currency;
		private String ticketID;
		
		protected TransactionCallback(PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency, String ticketID)
		{
			this.paymentOperation = paymentOperation;
			this.montantC3 = montantC3;
			this.currency = currency;
			this.ticketID = ticketID;
		}
		
		@Override
		public void loginEnded(LoginResponse loginResponse)
		{
			Log_Dev.d(SylavexDevice.this.getClass(), "TransactionCallback.loginEnded", loginResponse.toString());
			if (isSuccessful(loginResponse))
			{
				// Tells the next startExecuteTransaction whether this callback's retry is spent,
				// so the replacement callback cannot retry again.
				resubmitWithoutRetry = !canRetry;
				// The resubmission passes a null activity, an empty cash register and no extras.
				SylavexDevice.this.startTransaction(null, paymentOperation, montantC3, currency, ticketID, "", null);
			}
			else
			{
				ExtendedResult extendedResultCode = loginResponse.getExtendedResultCode();
				if (canRetry && extendedResultCode == ExtendedResult.Sys_ConnectionError) {
					canRetry = false;
					startExecuteInitialisation(null, null);
				} else if (canRetry && extendedResultCode == ExtendedResult.SYS_UPDATE_NEEDED) {
					canRetry = false;
					startExecuteInitialisation(null, null);
				} else {
					// The error is shown before the client is closed and dropped, so the next
					// attempt builds a new one.
					getHandler().error(translateError(loginResponse));
					closeAll();
					client = null;
				}
			}
		}

		@Override
		public void transactionEnded(TransactionResponse transactionResponse)
		{
			Log_Dev.d(SylavexDevice.this.getClass(), "TransactionCallback.transactionEnded", transactionResponse.toString());
			// Extras and tickets are recorded before success is decided, so failed transactions
			// carry them too.
			extrasOnTransactionEnded(transactionResponse);
			sendLogs();
			if (isSuccessful(transactionResponse))
			{
				getHandler().success(Operation.TypeSuccess.TRANSACTION);
			}
			else
			{
				ExtendedResult extendedResultCode = transactionResponse.getExtendedResultCode();

				// Reinitialisation keeps this callback as listener, so a successful login
				// resubmits the transaction; this happens only once per transaction.
				if(canRetry && extendedResultCode == ExtendedResult.Sys_ConnectionError){
					canRetry = false;
					startExecuteInitialisation(null, null);
				} else  if (canRetry && extendedResultCode == ExtendedResult.SYS_UPDATE_NEEDED) {
					canRetry = false;
					startExecuteInitialisation(null, null);
				} else {
					getHandler().error(translateError(transactionResponse));
				}
			}
		}
		
		/**
		 * Copies the response fields into the handler result; customer and merchant tickets are
		 * added only when non-blank, after formatting by RCTpe.
		 */
		private void extrasOnTransactionEnded(TransactionResponse transactionResponse)
		{
			addExtra("adviceId", transactionResponse.getAdviceId());
			addExtra("aid", transactionResponse.getAid());
			addExtra("applicationName", transactionResponse.getApplicationName());
			addExtra("authorizationCode", transactionResponse.getAuthorizationCode());
			addExtra("authorizationNumber", transactionResponse.getAuthorizationNumber());
			addExtra("cardToken", transactionResponse.getCardToken());
			addExtra("dateTime", transactionResponse.getDateTime());
			addExtra("handWrittenTicket", transactionResponse.getHandWrittenTicket());
			addExtra("initialDebitTransactionId", transactionResponse.getInitialDebitTransactionId());
			addExtra("maskedPan", transactionResponse.getMaskedPan());
			addExtra("mopId", transactionResponse.getMopId());
			addExtra("privateData", transactionResponse.getPrivateData());
			addExtra("reservationId", transactionResponse.getReservationId());
			addExtra("merchantLabel", transactionResponse.getMerchantLabel());
			addExtra("merchantTransactionId", transactionResponse.getMerchantTransactionId());
			
			if (!Utils.isBlank(transactionResponse.getCustomerTicket())) {
				Log_Dev.d(SylavexDevice.class, "extrasOnTransactionEnded", "Ticket client recu du tpe PAX");
				String ticketClient = transactionResponse.getCustomerTicket();
				getHandler().getResult().setTicketClient(RCTpe.printTicketClient(ticketClient));
			}
			if (!Utils.isBlank(transactionResponse.getMerchantTicket())) {
				Log_Dev.d(SylavexDevice.class, "extrasOnTransactionEnded", "Ticket marchand recu du tpe PAX");
				String ticketMarchand = transactionResponse.getMerchantTicket();
				getHandler().getResult().setTicketMerchant(RCTpe.printTicketMerchant(ticketMarchand));
			}
		}
		
		/**
		 * Logs every key, null values as "null", but stores only non-null values, as strings.
		 */
		private void addExtra(String key, Object value)
		{
			String v = String.valueOf(value);
			Log_Dev.d(SylavexDevice.class, "extrasOnTransactionEnded.addExtra", key+" = "+v);
			if (value != null)
			{
				getHandler().getResult().addExtra(key, value.toString());
			}
		}
		
	}
}
