/*
 * Runs a base activity that binds PclService, listens for its STATE_CHANGED broadcasts and serves
 * one loopback TCP connection on port 1234 at a time. initAllServices opens the pairing file,
 * starts the server coroutine and binds the service, and it must run before any method that
 * releases the service. Each connection gets a login request and then a read loop; messages in
 * both directions are framed as a 4-byte big-endian length plus text. Incoming text has card
 * numbers masked before it reaches proceedMessage. All connection, service and file state sits in
 * the companion object, so every instance of the activity shares it.
 */
package com.e_i.apiretaillibrary.pclUtils

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.e_i.apiretaillibrary.parserUtils.XmlUtils
import com.e_i.apiretaillibrary.utils.ServiceBindManager
import com.e_i.apiretaillibrary.utils.executeAsyncTask
import com.e_i.apiretaillibrary.utils.TAG
import com.e_i.apiretaillibrary.utils.goAsync
import com.alnolix.pclservice.PclService
import com.alnolix.pclutilities.PclUtilities
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.SAXException

/**
 * Subclasses supply the four abstract callbacks: connection state changes, incoming messages and
 * the login request that opens each session.
 */
@Suppress("unused")
abstract class CommonActivity : AppCompatActivity(), ServiceBindManager.IOnBind, IOnCallbackSendRequest {

    /**
     * These fields are static, so a recreated activity still sees the previous instance's binding,
     * socket and receiver; init resets most of them but leaves mBound and the receiver untouched.
     */
    companion object {
        private var mIngenicoReceiver: BroadcastReceiver? = null
        private var mPclService: PclService? = null
        private var mBound: Boolean = false
        private var pclUtilities: PclUtilities? = null
        private var currentPoiBluetoothAddress: String? = null
        private var fileOutputStream: FileOutputStream? = null
        private var serverSocket: ServerSocket? = null
        private var socket: Socket? = null
        private var outputStreamServer: OutputStream? = null
        private var inputStreamServer: InputStream? = null
        private var intentFilter: IntentFilter? = null

        /**
         * Gives false when no service is bound; otherwise returns whatever PclService.doUpdate
         * returns, with false also covering a service cleared between the check and the call.
         */
        internal fun doUpdate(result: ByteArray): Boolean {
            if (mPclService != null)
                return mPclService?.doUpdate(result) ?: false
            return false
        }

        /**
         * Forwards the TMS settings to the bound service, and returns false without calling
         * anything while unbound.
         */
        internal fun onWriteTmsParameters(
            ipAddress: String?,
            port: String?,
            identifier: String?,
            sslProfile: String?,
            result: ByteArray?
        ): Boolean {
            if (mPclService != null) {
                return mPclService?.tmsWriteParam(
                    ipAddress,
                    port,
                    identifier,
                    sslProfile,
                    result
                ) ?: false
            }
            return false
        }

        /**
         * Passes the caller's arrays and result buffer straight to tmsReadParam. While unbound it
         * returns false and does not touch them.
         */
        internal fun onReadTmsParameters(
            ipAddress: Array<out String?>,
            port: Array<out String?>,
            identifier: Array<out String?>,
            sslProfile: Array<out String?>,
            sslCurrentProfile: Array<out String?>,
            result: ByteArray
        ): Boolean {
            if (mPclService != null) {
                return mPclService?.tmsReadParam(
                    ipAddress,
                    port,
                    identifier,
                    sslProfile,
                    sslCurrentProfile,
                    result
                )
                    ?: false
            }
            return false
        }
    }

    /**
     * Assigned only by initServiceBindManager inside initAllServices; releaseService or
     * initService before that throws UninitializedPropertyAccessException.
     */
    private lateinit var serviceBingManger: ServiceBindManager<PclService>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets shared state and reopens the pairing file on every creation, including recreation
        // after a configuration change.
        init()
    }

    override fun onPause() {
        Log.d(this.TAG, "onPause() called ${mBound}")
        // Pairs with registerForIngenicoBroadcast in onResume, so state callbacks arrive only
        // while the activity is in the foreground.
        unregisterIngenicoChange()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.d(this.TAG, "onResume() called ${mBound}")
        registerForIngenicoBroadcast()
    }

    override fun onBind(iBinder: IBinder?) {
        // The binder must be a PclService.LocalBinder; any other binder throws ClassCastException
        // here.
        val localBinder = iBinder as PclService.LocalBinder
        mPclService = localBinder.service
        // The first argument matches the port that startServer binds on the loopback address.
        mPclService?.addDynamicBridge(1234, 1)
        mBound = true
    }

    override fun onUnbind(context: Context, applicationId: String?) {
        // Clearing the service makes the companion helpers and isCompanionConnected return false
        // until the next onBind.
        mBound = false
        mPclService = null
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @Throws(IncorrectLifecycleException::class)
    fun finalizeAllServices() {
        Log.d(this.TAG, "finalizeAllServices() called")
        // Only the DESTROYED state passes, which per the message means the call comes from
        // onDestroy.
        if (this.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            throw IncorrectLifecycleException("\"finalizeAllServices\" method should be called in onDestroy method")
        }
        // The server goes first, so the read loop sees its own socket closed and ends without
        // restarting; then the service is unbound.
        releaseServer()
        releaseService()
        try {
            // The pairing file stream is closed along with everything else.
            closeFile()
        } catch (exc: NullPointerException) {
            Log.e(this.TAG, "finalizeAllServices: NullPointerException ${Log.getStackTraceString(exc)}")
            exc.printStackTrace()
        } catch (exc: SocketException) {
            Log.e(this.TAG, "finalizeAllServices: SocketException ${Log.getStackTraceString(exc)}")
            exc.printStackTrace()
        } catch (exc: IOException) {
            Log.e(this.TAG, "finalizeAllServices: IOException ${Log.getStackTraceString(exc)}")
            exc.printStackTrace()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun isCompanionConnected(): Boolean {
        if (mPclService != null) {
            // serverStatus writes one state byte into this array when it succeeds.
            val iState = ByteArray(1)
            val result = mPclService?.serverStatus(iState) ?: false
            return if (result) {
                // Connected only when the call succeeded and the byte equals the first byte of the
                // fixed string's encoding; any other status counts as not connected.
                iState[0] == "\u0010".toByteArray()[0]
            } else false
        }
        return false
    }

    @Throws(IncorrectLifecycleException::class)
    fun finalizeAllPclServices() {
        // Unlike finalizeAllServices, this requires RESUMED, so the activity can tear down and
        // later re-initialise while running.
        if (this.lifecycle.currentState != Lifecycle.State.RESUMED) {
            throw IncorrectLifecycleException("\"finalizeAllPclServices\" method should be called while the app is running (after the onResume call)")
        }
        // Clearing the address stops a later initAllServices from reactivating the old companion.
        currentPoiBluetoothAddress = null
        releaseServer()
        releaseService()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @Throws(IncorrectLifecycleException::class)
    fun initAllServices(context: Context?, packageName: String?) {
        Log.d(this.TAG, "initAllServices() called with: context = ${context}, packageName = ${packageName}")
        // The Lifecycle state is INITIALIZED while onCreate runs and STARTED while onResume runs,
        // so only those two callers pass.
        if (this.lifecycle.currentState != Lifecycle.State.STARTED &&
            this.lifecycle.currentState != Lifecycle.State.INITIALIZED
        ) {
            throw IncorrectLifecycleException("\"initAllServices\" method should be called in onCreate or onResume method")
        } else {
            // On the first setup the pairing file is reopened and a fresh PclUtilities is made on
            // it. When already bound, the last activated address is reactivated only if the
            // service reports no companion connection.
            if (!mBound) {
                closeFile()
                createFile()
                pclUtilities = PclUtilities(context, packageName, "pairing_addr.txt")
            } else {
                if (!this.isCompanionConnected()) {
                    val poiAddress = currentPoiBluetoothAddress
                    if (poiAddress != null) {
                        activateCompanion(poiAddress, packageName)
                    }
                }
            }
            // initServer does nothing while a listener is open, so repeated calls do not start a
            // second server.
            initServer()
            initServiceBindManager(packageName)
            initService()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun activateCompanion(address: String?, packageName: String?): Int? {
        Log.d(this.TAG, "activateCompanion() called with: address = $address, packageName = $packageName")
        // Stored so initAllServices can reactivate this address after a later rebind.
        currentPoiBluetoothAddress = address
        // The socket server is rebuilt before activation, and the service is rebound after it,
        // asynchronously, so the result is returned before the rebind finishes.
        restartServer()
        val result: Int? = pclUtilities?.ActivateCompanion(address)
        restartServiceTask(packageName)
        // Null when pclUtilities has not been created by initAllServices.
        return result
    }

    fun getPairedCompanions(): Map<BluetoothDevice, Boolean> {
        // Null before initAllServices has created pclUtilities; that case and an empty set both
        // give an empty map.
        val pairedCompanions: MutableSet<PclUtilities.BluetoothCompanion>? = pclUtilities?.GetPairedCompanions()
        val companions: MutableMap<BluetoothDevice, Boolean> = HashMap()
        val iterator: MutableIterator<*>

        if (pairedCompanions.isNullOrEmpty()) {
            return companions
        } else {
            iterator = pairedCompanions.iterator()
            while (iterator.hasNext()) {
                val component = iterator.next() as PclUtilities.BluetoothCompanion
                Log.d(this.TAG, "Name: ${component.bluetoothDevice.name}, activated: ${component.isActivated}")
                // Keyed by device, so a device listed twice keeps the activation flag of its last
                // entry.
                companions[component.bluetoothDevice] = component.isActivated
            }
        }
        return companions
    }

    private fun initServiceBindManager(packageName: String?) {
        // A new manager replaces the old one on every initAllServices, and this activity receives
        // its onBind and onUnbind.
        serviceBingManger = ServiceBindManager(this, packageName, PclService::class.java)
        serviceBingManger.setupServiceBindStateListener(this)
    }

    private fun initService() {
        serviceBingManger.bindService()
    }

    private fun restartServiceTask(packageName: String?) {
        // Unbinds and then binds again inside doInBackground; the pre and post steps are empty.
        lifecycleScope.executeAsyncTask(onPreExecute = { }, doInBackground = {
            Log.d(this.TAG, "restartServiceTask() called with: packageName = $packageName")
            releaseService()
            initService()
        }, onPostExecute = { })
    }

    private fun init() {
        Log.d(this.TAG, "init() called")
        // mBound is not reset here, so a recreated activity still takes the already-bound branch
        // of initAllServices.
        mPclService = null
        pclUtilities = null
        currentPoiBluetoothAddress = null
        serverSocket = null
        socket = null
        inputStreamServer = null
        outputStreamServer = null
        // Closing first stops a stream left open by an earlier instance from being lost when the
        // field is overwritten.
        closeFile()
        createFile()
    }

    private fun createFile() {
        try {
            // MODE_PRIVATE replaces any existing contents. This is the same file name that
            // PclUtilities receives in initAllServices.
            fileOutputStream = openFileOutput("pairing_addr.txt", Context.MODE_PRIVATE)
        } catch (exc: FileNotFoundException) {
            Log.e(
                this.TAG, "onCreate: FileNotFoundException ${
                    Log.getStackTraceString(
                        exc
                    )
                }"
            )
        } catch (exc: NullPointerException) {
            Log.e(
                this.TAG,
                "onCreate: NullPointerException ${Log.getStackTraceString(exc)}"
            )
        }
    }

    private fun restartServer() {
        Log.d(this.TAG, "restartServer() called")
        releaseServer()
        initServer()
    }

    private fun initServer() {
        Log.d(this.TAG, "initServer() called")
        // An open listener already has a coroutine accepting or serving on it.
        if (!isServerSocketClosed()) {
            return
        }
        // The accept and the read loop block, so they run on a background coroutine; when
        // readBuffer restarts the server, another coroutine replaces this one.
        CoroutineScope(Dispatchers.Default).launch {
            startServer()
            try {
                openSocket()
            } catch (exc: Throwable) {
                // failures while serving a connection are ignored
            }
        }
    }

    private fun releaseServer() {
        Log.d(this.TAG, "releaseServer() called")
        // The streams are closed before the connection and the listener. Closing the socket makes
        // a blocked read fail, which ends readBuffer.
        closeInputStreamServer()
        closeOutputStreamServer()
        closeSocket()
        closeServerSocket()
    }

    private fun releaseService() {
        // Unbinding goes through the manager, which reports back through onUnbind.
        serviceBingManger.unbindService()
    }

    private fun registerForIngenicoBroadcast() {
        // A new filter and a new receiver are built on each resume, and onPause unregisters that
        // same receiver.
        intentFilter = IntentFilter().apply {
            addAction("com.alnolix.pclservice.intent.action.STATE_CHANGED")
        }
        setupIngenicoStateReceiver()
        registerReceiver(mIngenicoReceiver, intentFilter)
    }

    private fun setupIngenicoStateReceiver() {
        mIngenicoReceiver = IngenicoStateReceiver()
    }

    private fun unregisterIngenicoChange() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onPause runs before any onResume.
            unregisterReceiver(mIngenicoReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }


    abstract fun onPoiConnected()

    abstract fun onPoiDisconnected()

    /**
     * Receives each complete incoming message after maskPAN has run on it.
     */
    abstract fun proceedMessage(message: String)

    /**
     * Called on the server coroutine right after a connection is accepted and before any byte is
     * read; it can use sendRequestToPoiTask because the output stream is already set.
     */
    abstract fun sendLoginRequest()

    private fun startServer() {
        Log.d(this.TAG, "startServer() called with server socket closed ${isServerSocketClosed()}")
        if (isServerSocketClosed()) {
            try {
                // reuseAddress is set before bind so the port can be bound again right after
                // restartServer closes the previous listener.
                serverSocket = ServerSocket()
                serverSocket?.apply {
                    reuseAddress = true
                }
                serverSocket?.bind(
                    InetSocketAddress(InetAddress.getLoopbackAddress(), 1234)
                )
            } catch (exc: NullPointerException) {
                Log.e(this.TAG, "initServer: ${Log.getStackTraceString(exc)}")
            } catch (exc: SocketException) {
                Log.e(this.TAG, "initServer: ${Log.getStackTraceString(exc)}")
            } catch (exc: IOException) {
                Log.e(this.TAG, "initServer: ${Log.getStackTraceString(exc)}")
            }
        }
    }

    @Throws(IOException::class)
    private fun openSocket() {
        Log.d(this.TAG, "openSocket() called with socket $socket")
        // accept blocks until a client connects; it is null only if serverSocket is null, and then
        // no streams are made and no login is sent.
        socket = Socket()
        socket = serverSocket?.accept()
        socket?.reuseAddress = true
        socket?.tcpNoDelay = true
        if (isSocketConnected()) {
            // Buffered streams are used, so writeFile must flush, and readBuffer reads from this
            // stream one byte at a time.
            outputStreamServer = BufferedOutputStream(socket?.getOutputStream())
            inputStreamServer = BufferedInputStream(socket?.getInputStream())
            sendLoginRequest()
            readBuffer()
        }
    }


    // Each message is a 4-byte big-endian length followed by the message text, read byte by byte.
    @Throws(IOException::class)
    private fun readBuffer() {
        Log.d(this.TAG, "readBuffer() called")
        // State machine: the four header bytes are gathered into the buffer, then body bytes until
        // the count matches the header, then the cycle repeats for the next message.
        val byteMessageLenght = ByteBuffer.allocate(4)
        val message = ByteArray(1)
        var byteReceivedString = ByteArrayOutputStream()
        var readingLength = true
        var bytesReceived = 0
        var mesLenght = 0
        val readSocket = socket
        try {
            while (true) {
                val stream = inputStreamServer
                // read returns -1 when the peer closes its side, which ends the loop and leads to
                // restartServer.
                if (stream != null && stream.read(message) == -1) {
                    break
                }
                if (readingLength) {
                    // The absolute put leaves the position at 0, so getInt reads the four bytes
                    // big-endian; for example, 00 00 01 2C gives 300. clear then resets the
                    // position for the next header.
                    byteMessageLenght.put(bytesReceived, message[0])
                    if (++bytesReceived == 4) {
                        mesLenght = byteMessageLenght.int
                        byteMessageLenght.clear()
                        readingLength = false
                        bytesReceived = 0
                    }
                    continue
                }
                // Each byte is appended, and a message is complete once the byte count equals the
                // length from the header; it is then decoded as UTF-8.
                byteReceivedString.write(message, 0, 1)
                if (byteReceivedString.size() == mesLenght) {
                    // The body is decoded as UTF-8 and masked before any subclass code sees it.
                    val maskedMessage = maskPAN(String(byteReceivedString.toByteArray(), Charsets.UTF_8))
                    proceedMessage(maskedMessage)
                    byteReceivedString = ByteArrayOutputStream()
                    readingLength = true
                }
            }
        } catch (exc: SocketTimeoutException) {
            // Thread.interrupted also clears the flag. When it is set, the InterruptedIOException
            // propagates and no restart happens; otherwise the timeout falls through to
            // restartServer.
            if (Thread.interrupted()) {
                throw InterruptedIOException()
            }
        } catch (exc: IOException) {
            // A socket closed on this side means the server was released, and a restart may
            // already have replaced the socket field.
            if (readSocket?.isClosed != false) {
                throw exc
            }
            Log.e(this.TAG, "readBuffer: ${Log.getStackTraceString(exc)}")
        }
        // After the peer closes its stream or the connection fails, the server is rebuilt and a
        // new coroutine waits for the next connection. Any other exception propagates to the
        // catch in initServer, so no restart follows.
        restartServer()
    }

    private fun isSocketConnected(): Boolean {
        // When the socket is not null, this returns true if the socket is still open. For a closed
        // socket it returns its isConnected flag, which stays true after a connection has been
        // made.
        if (socket != null)
            if (socket?.isClosed == false) {
                return true
            } else {
                if (socket?.isConnected == true) {
                    return true
                }
            }
        return false
    }

    private fun isServerSocketClosed(): Boolean {
        // A listener never created counts as closed, which is what lets initServer and startServer
        // create the first one.
        return if (serverSocket != null)
            serverSocket?.isClosed ?: false
        else
            true
    }

    private fun closeServerSocket() {
        // Skipped when the listener is missing or already closed. Close failures are only printed,
        // so the rest of releaseServer still runs.
        if (!isServerSocketClosed()) {
            try {
                serverSocket?.close()
            } catch (exc: IOException) {
                exc.printStackTrace()
            } catch (exc: java.lang.Exception) {
                exc.printStackTrace()
            }
        }
    }

    private fun closeSocket() {
        // Uses isSocketConnected, so the close is attempted only when that check passes; close
        // errors are printed and ignored.
        if (isSocketConnected()) {
            try {
                socket?.close()
            } catch (exc: IOException) {
                exc.printStackTrace()
            } catch (exc: java.lang.Exception) {
                exc.printStackTrace()
            }
        }
    }

    private fun closeOutputStreamServer() {
        // The stream fields are closed but not set to null, so writeFile still finds the old
        // stream after a release.
        if (outputStreamServer != null) {
            try {
                outputStreamServer?.close()
            } catch (exc: IOException) {
                exc.printStackTrace()
            } catch (exc: java.lang.Exception) {
                exc.printStackTrace()
            }
        }
    }

    private fun closeInputStreamServer() {
        if (inputStreamServer != null) {
            try {
                inputStreamServer?.close()
            } catch (exc: IOException) {
                exc.printStackTrace()
            } catch (exc: java.lang.Exception) {
                exc.printStackTrace()
            }
        }
    }

    private fun closeFile() {
        try {
            // Does nothing when no stream was opened; close errors are printed and ignored.
            fileOutputStream?.close()
        } catch (exc: NullPointerException) {
            exc.printStackTrace()
        } catch (exc: SocketException) {
            exc.printStackTrace()
        } catch (exc: IOException) {
            exc.printStackTrace()
        }
    }

    private fun maskPAN(message: String): String {

        // The message is returned unchanged unless every step succeeds; parse errors and a missing
        // PrintOutput element are caught and logged.
        var result: String = message
        try {
            val encoding = Charsets.UTF_8
            val inputStream: InputStream = ByteArrayInputStream(
                message.toByteArray(encoding)
            )
            // The text is re-encoded as UTF-8 bytes so the XML parser can read it as a stream.
            val document: Document = XmlUtils.getXmlDocumentFromInputStream(inputStream)
            val messageCategoryAndType = XmlUtils.getMessageCategoryAndType(document)
            // Only cashier receipts inside a PrintRequest are masked; every other message passes
            // through.
            if (messageCategoryAndType.equals("PrintRequest")) {
                val printOutput = document.getElementsByTagName("PrintOutput").item(0) as Element
                if (printOutput.getAttribute("DocumentQualifier").equals("CashierReceipt")) {
                    val p: Pattern =
                        Pattern.compile("\\d{16}") // Matches a 16-digit number
                    val m: Matcher = p.matcher(message) // get a matcher object
                    if (m.find()) {
                        val out: String = m.group()
                        val numRegex = "\\d{12}".toRegex()
                        // The first 16-digit run found has its first 12 digits replaced, and every
                        // copy of that run in the message is rewritten. For example,
                        // 4111111111111111 becomes XXXXXXXXXXXX1111.
                        result = message.replace(
                            out, numRegex.replaceFirst(
                                out, "XXXXXXXXXXXX"
                            )
                        )
                    }
                }
            }
        } catch (exc: ParserConfigurationException) {
            exc.printStackTrace()
        } catch (exc: SAXException) {
            exc.printStackTrace()
        } catch (exc: IOException) {
            exc.printStackTrace()
        } catch (exc: NullPointerException) {
            exc.printStackTrace()
        }
        return result
    }

    /**
     * An inner class, so it can call the abstract connection callbacks of the activity that
     * registered it.
     */
    inner class IngenicoStateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(this.TAG, "onReceive() called with: context = $context, intent = $intent")
            val action: String? = intent.action
            // The work is handed to goAsync with GlobalScope and Dispatchers.Default.
            goAsync(GlobalScope, Dispatchers.Default) {
                if ("com.alnolix.pclservice.intent.action.STATE_CHANGED".equals(action, true)) {
                    // Only the two exact state strings trigger a callback; any other value or a
                    // missing extra is ignored.
                    when (intent.getStringExtra("state")) {
                        "DISCONNECTED" -> {
                            this@CommonActivity.onPoiDisconnected()
                        }
                        "CONNECTED" -> {
                            this@CommonActivity.onPoiConnected()
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives the category returned by sendRequestToPoiTask, which is "Error" when the send
     * failed. It does nothing here; subclasses may override it.
     */
    override fun onSendRequest(messageCategory: String?) {

    }

    @Throws(IOException::class)
    internal fun writeFile(length: ByteArray, message: String) {
        // Fails until a connection has been accepted, as nothing can be sent. The header and body
        // are flushed together.
        if (outputStreamServer != null) {
            outputStreamServer?.write(length)
            outputStreamServer?.write(message.toByteArray())
            outputStreamServer?.flush()
        } else {
            throw IOException("No terminal connected")
        }
    }

    fun sendRequestToPoiTask(message: String, messageCategory: String) {
        Log.d(this.TAG, "sendRequestToPoiTask() called with: message = $message, messageCategory = $messageCategory")
        // The returned category is handed to onPostExecute and then to onSendRequest; it is
        // replaced with "Error" when writing throws.
        var category = messageCategory
        lifecycleScope.executeAsyncTask(onPreExecute = { }, doInBackground = {
            try {
                // The 4-byte big-endian header holds the message's byte count; for example, "Hello"
                // gives 00 00 00 05.
                val messageLength: ByteArray = ByteBuffer.allocate(4).putInt(message.toByteArray().size).array()
                writeFile(messageLength, message)
            } catch (exc: IOException) {
                exc.printStackTrace()
                // Failures are reported only through the category; the exception is printed and
                // not rethrown.
                category = "Error"
            } catch (exc: NullPointerException) {
                exc.printStackTrace()
                category = "Error"
            }
            category
        }, onPostExecute = {
            onSendRequest(it)
        })
    }

}
