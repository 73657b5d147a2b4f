/*
 * Describes how a payment terminal is reached and answers whether it can be reached now.
 * Subclasses cover Bluetooth, network, USB, direct and built-in links, and each supplies
 * tryConnect. The base isConnected caches the answer for thirty seconds and runs the probe on a
 * worker thread while the caller waits. toJSON and fromJSON store and rebuild a connection from
 * its type name and address, and USB adds its device name.
 */
package fr.zalritia.tpe;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.net.InetAddress;

import org.json.JSONObject;

public abstract class Connection {

    public static final String TYPE_CONNEXION = "type_connexion";

    public static final String ADRESSE = "adresse";

    private Type type;
    private boolean connected = false;
    private long lastCheck = 0L;
    /**
     * Cache lifetime in milliseconds: 30 000, so at most one probe every thirty seconds.
     */
    private int delay = 1000 * 30;
    /**
     * Volatile because the worker thread clears it while the calling thread polls it.
     */
    private volatile boolean connecting = false;

    protected String address;

    protected Connection(Type type, String address){
        this.type = type;
        this.address = address;
    }

    public final Type getType() {
        return type;
    }

    public boolean isConnected() {
        // In debug builds a call from the main thread throws, because this method can block while
        // it polls.
        if(Looper.myLooper() == Looper.getMainLooper() && Utils.isDebug()){
            throw new RuntimeException("Pas sur le main thread. VOIR AF");
        }
        long nowTime = System.currentTimeMillis();
        // With lastCheck at 0 the first call always probes; a call at t and another at t+10 s
        // share the first result, while a call at t+31 s probes again.
        if(nowTime - lastCheck > delay){
            connecting = true;
            Utils.ThreadUtils.createAndStart(getClass(), "isConnected", new Runnable() {
                @Override
                public void run() {
                    connected = tryConnect();
                    connecting = false;
                }
            });
            // Polls every 100 ms until the worker finishes, so the caller waits as long as
            // tryConnect takes.
            while (connecting){
                Utils.sleep(100);
            }
            // Stores the time read before the probe, so the thirty seconds count from the start of
            // the check.
            lastCheck = nowTime;
        }
        return connected;
    }

    protected abstract boolean tryConnect();

    public final String getAddress(){
        // A null address is turned into an empty string and kept, so this getter never returns
        // null.
        if(address == null) address = "";
        return address;
    }

    public void setConnected(){
        // Marks the link up and restarts the cache window, so the base isConnected returns true
        // without probing for the next thirty seconds.
        connected = true;
        lastCheck = System.currentTimeMillis();
    }

    public void setAddress(String address){
        this.address = address;
    }

    public enum Type{
        BT,
        NETWORK,
        DIRECT,
        BUILTIN,
        USB
    }


    /**
     * USB link identified by a product name and a device path; it can run a Runnable when a
     * matching device is unplugged.
     */
    public static class CheckConnectionUSB extends Connection{

        public static final String DEVICE_NAME = "deviceName";

        private String deviceName;
        private UsbDevice device;

        private Runnable onDetached;

        private boolean alreadyListeninDetach = false;

        public CheckConnectionUSB(UsbDevice device) {
            // The delegated constructor calls updateDetachListener before device is assigned, so
            // the detach listener is set up from a lookup by name or address.
            this(device.getProductName(),device.getDeviceName());
            this.device = device;
        }

        public CheckConnectionUSB(String deviceName, String address) {
            super(Connection.Type.USB, address);
            if(Log_Dev.i()) Log_Dev.i(CheckConnectionUSB.class, "<init>", "deviceName : "+deviceName+" - address : "+address+"\n"+Utils.getLogStack());
            this.deviceName = deviceName;
            updateDetachListener(null);
        }

        public void updateDetachListener(UsbDevice device){
            if(device != null){
                this.device = device;
            }
            // The receiver is registered at most once per instance; later calls only update the
            // stored device.
            if(alreadyListeninDetach){
                return;
            }
            if(Log_Dev.i()) Log_Dev.i(CheckConnectionUSB.class, "updateDetachListener", Utils.getLogStack());
            /*
             * Detection de retrait de cable USB.
             * */
            final UsbDevice usbDevice = getDevice();
            if(usbDevice != null){
                alreadyListeninDetach = true;
                String deviceInfo = logDevice(usbDevice);
                Log_Dev.i(CheckConnectionUSB.class, "updateDetachListener", "Device found : "+deviceInfo);
                // The address is replaced with the device name reported by the device that was
                // found.
                this.address = usbDevice.getDeviceName();
                Utils.USBUtils.UsbReceiver usbReceiver = new Utils.USBUtils.UsbReceiver() {
                    @Override
                    protected void onDetached(UsbDevice detachedDevice) {
                        // Only a detached device that matches this one by product name runs the
                        // callback, and only if a callback has been set.
                        if(same(detachedDevice)){
                            if(onDetached != null){
                                onDetached.run();
                            }
                        }
                    }
                };
                Utils.USBUtils.listenDetach(usbReceiver);
            } else {
                Log_Dev.i(CheckConnectionUSB.class, "updateDetachListener", "Device not found");
            }
        }

        private String logDevice(UsbDevice usbDevice){
            if(usbDevice == null){
                return "";
            }
            return "DeviceName : "+usbDevice.getDeviceName()
                    +" - ProductID : "+usbDevice.getProductId()
                    +" - VendorID : "+usbDevice.getVendorId()
                    +" - DeviceID : "+usbDevice.getDeviceId();
        }

        public void setOnDetachedListener(Runnable onDetached) {
            this.onDetached = onDetached;
        }

        public UsbDevice getDevice() {
            Log_Dev.i(CheckConnectionUSB.class, "getDevice "+deviceName+" - "+address);
            //On privilegie le device connecté.
            if(device != null){
                return device;
            }
            if(!Utils.isBlank(deviceName)){

                return Utils.USBUtils.getPairedDeviceByName(deviceName);
            } else if(!Utils.isBlank(address)){
                return Utils.USBUtils.getPairedDeviceByAddress(address);
            }
            return null;
        }

        public String getDeviceName() {
            return deviceName;
        }

        /**
         * Compares names case-insensitively, with either one contained in the other; for example,
         * a stored "Term Pro" matches a product name "term". A null device, a blank stored name or
         * a missing product name gives false.
         */
        public boolean same(UsbDevice compare){
            if(compare == null){
                return false;
            }
            if(Utils.isBlank(deviceName)){
                return false;
            }
            boolean b = false;
            try {
                String devNamecompare = compare.getProductName().toLowerCase();
                if(!Utils.isBlank(devNamecompare)){
                    b = deviceName.toLowerCase().contains(devNamecompare) || devNamecompare.contains(deviceName.toLowerCase());
                }
            } catch (Exception ignored){}
            return b;
        }

        @Override
        public boolean isConnected() {
            return tryConnect();
        }

        @Override
        public boolean tryConnect() {
            return getDevice() != null;
        }

        @Override
        public JSONObject toJSON(){
            JSONObject o = super.toJSON();
            Utils.JSONUtils.put(o, DEVICE_NAME, deviceName);
            return o;
        }
    }

    public static class CheckConnectionBluetooth extends Connection{

        public CheckConnectionBluetooth(BluetoothDevice btDevice){
            super(Connection.Type.BT, btDevice.getAddress());
        }

        public CheckConnectionBluetooth(String address){
            super(Connection.Type.BT, address);
        }

        /**
         * Always reports the link as reachable; no probe is made.
         */
        @Override
        public boolean tryConnect() {
            return true;
        }

    }

    public static class CheckConnectionEthernet extends Connection{

        public CheckConnectionEthernet(String address){
            super(Connection.Type.NETWORK, address);
        }

        @Override
        protected boolean tryConnect() {
            try {
                // Reachability test with a 500 ms timeout; any resolution or network error counts
                // as unreachable.
                return InetAddress.getByName(address).isReachable(500);
            } catch (Exception ignored){
                return false;
            }
        }



    }

    public static class ConnectionDirect extends Connection {

        public ConnectionDirect(){
            super(Type.DIRECT, "");
        }

        /**
         * Always connected, so the base cache and probe are never used.
         */
        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        protected boolean tryConnect() {
            return true;
        }
    }

    public static class ConnectionIntegre extends Connection {

        public ConnectionIntegre(){
            super(Type.BUILTIN, "");
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        protected boolean tryConnect() {
            return true;
        }
    }

    public JSONObject toJSON(){
        JSONObject o = new JSONObject();
        Utils.JSONUtils.put(o, TYPE_CONNEXION, type.name());
        Utils.JSONUtils.put(o, ADRESSE, address);
        return o;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public static Connection fromJSON(JSONObject o){
        Connection connection = null;
        try {
            // Copies a value stored under the older "type" key into type_connexion so that older
            // saved objects still load; this changes the JSON object passed in.
            if(o.has("type")){
                //ancien nom de la clé
                Utils.JSONUtils.put(o, TYPE_CONNEXION, Utils.JSONUtils.getString(o, "type"));
            }
            // A missing or unknown type makes valueOf throw, and the catch turns that into a null
            // result.
            Type type = Type.valueOf(Utils.JSONUtils.getString(o, TYPE_CONNEXION));
            String address = Utils.JSONUtils.getString(o, ADRESSE);
            if(address == null) address = "";
            switch (type){
                case DIRECT:
                    // Direct and built-in connections ignore any stored address.
                    connection = new ConnectionDirect();
                    break;
                case BT:
                    connection = new CheckConnectionBluetooth(address);
                    break;
                case USB:
                    String deviceName = Utils.JSONUtils.getString(o, CheckConnectionUSB.DEVICE_NAME);
                    connection = new CheckConnectionUSB(deviceName, address);
                    break;
                case NETWORK:
                    connection = new CheckConnectionEthernet(address);
                    break;
                case BUILTIN:
                    connection = new ConnectionIntegre();
                    break;
            }
        } catch (Exception e){
            Log_Dev.e(Connection.class, "fromJSON", String.valueOf(o)+" : "+e.getMessage());
            return null;
        }

        return connection;
    }
}
