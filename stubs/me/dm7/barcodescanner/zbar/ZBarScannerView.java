// Stand-in for the ZBar camera scanner view (me.dm7.barcodescanner:zbar): a camera is a device.
// This view shows a frame; a barcode given to present() (the code that the camera would read)
// reaches the ResultHandler of the view whose camera is started.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final List<ZBarScannerView> STARTED = new ArrayList<>();

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats = BarcodeFormat.ALL_FORMATS;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void startCamera() {
        synchronized (STARTED) {
            if (!STARTED.contains(this)) {
                STARTED.add(this);
            }
        }
    }

    public void stopCamera() {
        synchronized (STARTED) {
            STARTED.remove(this);
        }
    }

    /**
     * The camera reads a barcode: each started view whose formats take it hands it to its
     * handler, on the main thread. False when no camera is started.
     */
    public static boolean present(final String contents, final BarcodeFormat format) {
        final List<ZBarScannerView> views;
        synchronized (STARTED) {
            views = new ArrayList<>(STARTED);
        }
        boolean delivered = false;
        for (final ZBarScannerView view : views) {
            if (view.resultHandler != null && view.formats.contains(format)) {
                delivered = true;
                new Handler(Looper.getMainLooper()).post(() -> view.resultHandler.handleResult(new Result(contents, format)));
            }
        }
        return delivered;
    }
}
