/*
 * Builds a printer test ticket describing the app, the device and the printer. initJsonWrapper
 * fills a new JsonWrapper in a fixed order: company header, app name and version, device model,
 * device, brand and Android release, printer name, then the current date, ending with a cut and
 * end. Every line is left-aligned and made of a label resource followed by its value. The wrapper
 * has no backing record: it reports type DUMMY, id -1 and no document reference.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.os.Build;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.utils.StringsUtils;

import java.util.Calendar;

public class RCPrinterTestWrapper extends LMBWrapper {


    /**
     * Printer under test; only its displayable name is printed.
     */
    private LMBAbstractTicketPrinter printer;

    /**
     * Layout version passed to JsonWrapper when the ticket is built.
     */
    private final static int idVersion = 1;

    public RCPrinterTestWrapper(LMBAbstractTicketPrinter printer) {
        this.printer = printer;
    }


    @Override
    public void initJsonWrapper(Context context) {

        // Later calls, addCompanyHeader included, append to the inherited jsonWrapper field, so it
        // must be replaced first; getIdObjet supplies -1 as its id.
        jsonWrapper = new JsonWrapper(idVersion, getIdObjet(), "Test");


        jsonWrapper.jumpLine();
        addCompanyHeader(context);
        jsonWrapper.addDashLines();

        //Informations app

        jsonWrapper.jumpLine();

        String app = context.getResources().getString(R.string.appname);

        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_logiciel)
                + app, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_version)
                + AndroidUtils.getAppVersionName(), JsonWrapperReader.TextAlign.LEFT));


        // Informations appareil

        jsonWrapper.jumpLine();

        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_modele) + Build.MODEL, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.jumpLine();
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_appareil) + Build.DEVICE, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.jumpLine();
        // The brand goes through StringsUtils.capitalize before printing, unlike the model and
        // device values.
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_fabricant) + StringsUtils.capitalize(Build.BRAND), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.jumpLine();
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_version_android) + Build.VERSION.RELEASE, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.jumpLine();

        // Informations imprimante

        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.test_printer_imprimante) + printer.getDisplayableName(), JsonWrapperReader.TextAlign.LEFT));
        // Two blank lines set the date apart from the device and printer block.
        jsonWrapper.jumpLine(2);

        // The date comes from Calendar at build time, so it records when the ticket was generated.
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.date_dots_quote) + LMBDateDisplay.getDisplayableDateAndTime(Calendar.getInstance().getTime(), true), JsonWrapperReader.TextAlign.LEFT));

        jsonWrapper.jumpLine();

        // The cut and end close the ticket; end is the last call on the wrapper.
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.DUMMY;
    }

    @Override
    public long getIdObjet() {
        // Same -1 used as the JsonWrapper id above.
        return -1;
    }

    @Override
    public String getRefDoc() {
        // No document is behind a test ticket, so there is no reference.
        return null;
    }
}
