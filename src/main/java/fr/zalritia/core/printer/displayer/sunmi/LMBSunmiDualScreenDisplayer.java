/*
 * Drives a secondary customer screen through the DSKernel SDK. Each display call stores the action
 * and its callback as the current sunmiAction. The action is rendered to a PNG by the base class
 * and sent as a file, followed by a command to show it. One lazily created instance holds the
 * kernel. The first display asks for read/write permissions and initialises the kernel, while
 * later calls register for connection events and check the connection. The real send happens in
 * onConnected, guarded by the displaying flag and a 2-second failure timer. Every callback reads
 * sunmiAction, so a newer display call takes over the results of one still in flight.
 */
package fr.zalritia.core.printer.displayer.sunmi;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DataPacket;

public class LMBSunmiDualScreenDisplayer extends LMBSunmiDisplayer implements IConnectionCallback {

    /**
     * These constants are handed to the base constructor as line length, text size, maximum width
     * and spacing multiplier.
     */
    private static final int lineLenght = 40;
    private static final int textSize = 150;
    private static final int maxWidth = 2000;
    private static final int spaceMulti = 2;

    private DSKernel mDSKernel;

    /**
     * permit starts true so the first call reaches initSdk. Once permission is refused it turns
     * false, and every later display fails at once without asking again.
     */
    private boolean permit = true;       //Check if permit has been granted or not
    /**
     * displaying is true from the start of a send until the show command succeeds, a send fails or
     * the timer fires. While it is true, further onConnected events are ignored.
     */
    private boolean displaying = false;
    private Timer timer = new Timer();
    private SunmiDisplayAction sunmiAction;

    private static LMBSunmiDualScreenDisplayer INSTANCE;

    private LMBSunmiDualScreenDisplayer() {
        super(lineLenght, textSize, maxWidth, spaceMulti);
    }

    public static LMBSunmiDualScreenDisplayer getInstance() {
        if(INSTANCE == null){
            INSTANCE = new LMBSunmiDualScreenDisplayer();
        }
        return INSTANCE;
    }

    @Override
    public void disconnect() {
        // Tearing down also clears INSTANCE, so the next getInstance builds a fresh object with
        // permit reset to true.
        if(mDSKernel != null){
            mDSKernel.onDestroy();
            mDSKernel = null;
            INSTANCE = null;
        }
    }

    /**
     * With a kernel, success is reported as soon as the connection check is requested. The picture
     * is actually drawn later from onConnected, whose timer or failed sends can then call onFailed
     * on the same callback.
     */
    @Override
    public void display(final LineDisplayerCallback callback, DisplayAction action) {
        // Replaced before any check, so even a call that fails at once becomes the action the
        // listeners report to.
        sunmiAction = new SunmiDisplayAction(action, callback);
        if(permit){
            if(mDSKernel != null){
                mDSKernel.addConnCallback(this);
                mDSKernel.checkConnection();
                sunmiAction.callback.onSuccess();
            } else {
                initSdk();
            }
        } else {
            callback.onFailed();
        }
    }

    //PUBLIC LISTENERS

    @Override
    public void onDisConnect() {
        // Stops listening and fails whatever action is current.
        mDSKernel.removeConnCallback(this);
        sunmiAction.callback.onFailed();
    }

    @Override
    public void onConnected(final IConnectionCallback.ConnState state) {
        if(sunmiAction != null && sunmiAction.action != null){
            if(!displaying){
                displaying = true;
                executeAction();
                // A cancelled Timer cannot schedule again, so the old one is discarded and a new
                // one arms the 2000 ms watchdog.
                timer.purge();
                timer.cancel();
                timer = new Timer();
                // Fires onFailed and frees the displaying flag unless showPicture has cancelled
                // the timer first.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sunmiAction.callback.onFailed();
                        displaying = false;
                    }
                }, 2000);
            }
        }
    }

    //PRIVATE AREA

    private void initSdk(){
        // Both results are posted to the main looper, so permit, the kernel and the callbacks are
        // touched on the main thread.
        AndroidUtils.requestPermissions(CommonsCore.getContext(), new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        permit = true;
                        // The kernel is created at most once, and it is given this object as its
                        // connection callback.
                        if(mDSKernel == null){
                            mDSKernel = DSKernel.newInstance();
                            mDSKernel.init(CommonsCore.getContext(), LMBSunmiDualScreenDisplayer.this);
                        }
                        sunmiAction.callback.onSuccess();
                    }
                });
            }

            @Override
            public void onPermissionsRefused() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        permit = false;
                        sunmiAction.callback.onFailed();
                        Log_Dev.afficheur.w(LMBSunmiDualScreenDisplayer.class, "initSdk#onPermissionsRefused", "Permission refused by user");

                    }
                });
            }
        }, AndroidUtils.getReadAndWritePermissions());
    }

    /**
     * Sends a DATA packet built with the TEXT model and empty text, then uploads the rendered
     * file. The upload's packet id is passed on to showPicture. Any exception, such as a null file
     * from an unhandled action, is reported through onFailed.
     */
    private void executeAction(){
        try {
            File file = generateFileToSend(sunmiAction.action);
            String data = LMBSunmiDualScreenDisplayer.createJson(DataModel.TEXT, "");
            DataPacket resultPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(data)
                    .addCallback(new ISendCallback() {
                        @Override
                        public void onSendSuccess(long packetId) {
                            Log_Dev.afficheur.d(LMBSunmiDualScreenDisplayer.class, "executeAction#onSendSuccess", "DataPacket OK");

                        }

                        @Override
                        public void onSendFail(int code, String msg) {
                            Log_Dev.afficheur.w(LMBSunmiDualScreenDisplayer.class, "executeAction#onSendFail", "DataPacket FAIL_NOTIFY " + code + " " + msg, false);
                        }

                        @Override
                        public void onSendProcess(long packetId, long process) {
                        }
                    })
                    .isReport(true)
                    .build();
            // The result of the data packet is only logged and never reaches the caller's
            // callback.
            mDSKernel.sendData(resultPacket);
            mDSKernel.sendFile(DSKernel.getDSDPackageName(), file.getAbsolutePath(), new ISendCallback() {
                @Override
                public void onSendSuccess(long packetId) {
                    showPicture(packetId);
                }

                @Override
                public void onSendFail(int code, String msg) {
                    Log_Dev.afficheur.w(LMBSunmiDualScreenDisplayer.class, "executeAction#sendFile", "DataPacket FAIL_NOTIFY " + code + " " + msg, false);
                    sunmiAction.callback.onFailed();
                    displaying = false;
                }

                @Override
                public void onSendProcess(long packetId, long process) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log_Dev.afficheur.w(LMBSunmiDualScreenDisplayer.class, "executeAction", e.getMessage(), false);
            sunmiAction.callback.onFailed();
        }

    }

    /**
     * Sends SHOW_IMG_WELCOME with the payload "default", tied to the uploaded file's packet id. On
     * success it cancels the watchdog, frees the flag and reports success.
     */
    private void showPicture(long packetId) {
        String resultJson = createJson(DataModel.SHOW_IMG_WELCOME, "default");
        mDSKernel.sendCMD(DSKernel.getDSDPackageName(), resultJson, packetId, new ISendCallback() {
            @Override
            public void onSendSuccess(long packetId) {
                timer.cancel();
                displaying = false;
                sunmiAction.callback.onSuccess();
            }

            @Override
            public void onSendFail(int code, String msg) {
                displaying = false;
                sunmiAction.callback.onFailed();
            }

            @Override
            public void onSendProcess(long packetId, long process) {

            }
        });
    }

    /**
     * Pairs an SDK data type with a numeric model code. Within this class only TEXT and
     * SHOW_IMG_WELCOME are used, through createJson.
     */
    public enum DataModel {
        RESULT(DSData.DataType.DATA,                   0x11),
        NORMOL(DSData.DataType.DATA,                   0x21),
        TEXT(DSData.DataType.CMD,                      0x31),
        TEXT_SINGLE(DSData.DataType.CMD,               0x31),
        FILE(DSData.DataType.FILE,                     0x41),

        APK(DSData.DataType.CMD,                       0x51),
        OTA(DSData.DataType.CMD,                       0x61),
        IMAGE(DSData.DataType.CMD,                     0x71),
        IMAGES(DSData.DataType.CMD,                    0x72),
        VIDEO(DSData.DataType.CMD,                     0x81),
        AUDIO(DSData.DataType.CMD,                     0x91),
        READ_BRIGHTNESS(DSData.DataType.CMD,           0x0101),
        SET_BRIGHTNESS(DSData.DataType.CMD,            0x0111),
        SHUTDOWN(DSData.DataType.CMD,                  0x0121),
        SCREEN_UNLOCK(DSData.DataType.CMD,             0x0131),
        QRCODE(DSData.DataType.CMD,                    0x0141),
        GET_SECOND_SCREEN_DATA(DSData.DataType.CMD,    0x0151),
        SET_MUSIC_VOLUME(DSData.DataType.CMD,          0x0161),
        OPEN_APP(DSData.DataType.CMD,                  0x0171),
        REBOOT(DSData.DataType.CMD,                    0x0181),
        SHOW_IMG_WELCOME(DSData.DataType.CMD,          0x191),
        SHOW_IMG_LIST(DSData.DataType.CMD,             0x0201),
        SHOW_IMGS_LIST(DSData.DataType.CMD,            0x0222),
        SHOW_VIDEO_LIST(DSData.DataType.CMD,           0x0333),
        CLEAN_FILES(DSData.DataType.CMD,               0x0206),
        CLOSE_APP(DSData.DataType.CMD,                 0x0208),
        SHOW_DATE(DSData.DataType.CMD,                 0x0210),  //显示时钟
        GET_SUB_MODEL(DSData.DataType.CMD,             0x0211),  //获取副屏型号
        OPEN_LAST_ORDER(DSData.DataType.CMD,           0x0212),  //打开上次点单界面
        VIDEOS(DSData.DataType.CMD,                    0x0213),  //视频播放
        MENUVIDEOS(DSData.DataType.CMD,                0x0214),  //视频播放
        GETVICECACHEFILESIZE(DSData.DataType.CMD,      0x0215);   //副屏缓存文件大小

        DSData.DataType dataType;
        int modelCode;
        int dataModelCode;

        DataModel(DSData.DataType dataType, int model){
            this.dataType = dataType;
            this.modelCode = model;
            // This is a bitwise AND, not a concatenation, so the result keeps only the bits the
            // type code and the model code share.
            this.dataModelCode = this.dataType.typeCode&this.modelCode;
        }
    }

    /**
     * Wraps the model and text in a Data object and serialises its public fields to JSON with
     * fastjson.
     */
    public static String createJson(DataModel o, String text) {
        Data data = new Data();
        data.dataModel = o;
        data.data = text;
        return JSON.toJSONString(data);
    }

    public static class Data {
        public DataModel dataModel;
        public String data;
    }

}
