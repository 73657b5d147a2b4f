/*
 * Shows an emulated ticket as an image in a full-screen popup. onCreate reads a Base64 string held
 * by LMBEmulatorTicketPrinter.EmulatorPrinterUtils, decodes it into a bitmap and displays it.
 * Tapping the print button passes the same string to the registered listener, if there is one, and
 * closes the popup. When no string is stored, the popup closes at once.
 */
package fr.zalritia.commons.popup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;

public class PopUpPrintEmulator extends RCPopupActivity {

    @Override
    protected boolean executeOnBackPressed() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.popup_print_emulator);

        String encoded = LMBEmulatorTicketPrinter.EmulatorPrinterUtils.getEncoded();

        if (encoded != null) {

            byte[] decodedStringAsByteArray = Base64.decode(encoded, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedStringAsByteArray, 0, decodedStringAsByteArray.length);

            ImageView imgv = (ImageView) findViewById(R.id.emulator_print_view);
            imgv.setImageBitmap(decodedByte);

            findViewById(R.id.emulator_print).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LMBEmulatorTicketPrinter.EmulatorPrinterUtils.PopupEmulatorListerner listener = LMBEmulatorTicketPrinter.EmulatorPrinterUtils.getPopupEmulatorListerner();
                    if(listener != null){
                        // Passes back the encoded string, not the decoded bitmap.
                        listener.popupEnded(encoded);
                    }
                    PopUpPrintEmulator.this.finish();
                }
            });

        } else {
            finish();
        }
    }

}
