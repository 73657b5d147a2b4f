// Stand-in for Google Vision's BarcodeDetector (com.google.android.gms:play-services-vision): a
// camera is a device. A barcode given to present() (what the camera would see) reaches the
// processor of every detector not yet released whose formats take it.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDetector extends Detector<Barcode> {

    private static final List<BarcodeDetector> ACTIVE = new ArrayList<>();
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
        synchronized (ACTIVE) {
            ACTIVE.add(this);
        }
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    public void release() {
        synchronized (ACTIVE) {
            ACTIVE.remove(this);
        }
        super.release();
    }

    /** The camera sees a barcode; false when no detector takes it. */
    public static boolean present(String rawValue, int format) {
        List<BarcodeDetector> detectors;
        synchronized (ACTIVE) {
            detectors = new ArrayList<>(ACTIVE);
        }
        boolean delivered = false;
        for (BarcodeDetector detector : detectors) {
            if (detector.formats == Barcode.ALL_FORMATS || (detector.formats & format) != 0) {
                SparseArray<Barcode> items = new SparseArray<>();
                items.put(0, new Barcode(rawValue, format));
                detector.deliver(items);
                delivered = true;
            }
        }
        return delivered;
    }
}
