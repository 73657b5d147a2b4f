/*
 * Builds a calibration ticket from a ticket printer's settings. It prints the printer's name, type
 * and brand, then the configured line length and a row of exactly that many 'a' characters. Title
 * size and width, an accented-symbol sample, bold and underlined samples and a black-mode line of
 * cycled "WELCOME" letters follow, then the bottom space and a logo. Each label and value pair is
 * one addLines call with two ColLines given 80 and 20. Like the other test ticket it reports type
 * DUMMY, id -1 and no reference.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;

import java.util.ArrayList;
import java.util.List;

public class RCTestLineWrapper extends LMBWrapper {

    private LMBAbstractTicketPrinter printer;

    /**
     * Letters cycled by getWelcomStr to fill the black-mode sample.
     */
    private Character[] welcom = new Character[]{'W', 'E', 'L', 'C', 'O', 'M', 'E',};

    public RCTestLineWrapper(LMBAbstractTicketPrinter printer) {
        this.printer = printer;
    }


    @Override
    public void initJsonWrapper(Context context) {

        jsonWrapper = new JsonWrapper(1, getIdObjet(), "DisplayTest");


        jsonWrapper.addLine(new ColLine(printer.getDisplayableName()));
        jsonWrapper.addLine(new ColLine(printer.getDisplayableTypeName()));
        // getMarque() is used directly, so the printer must have a brand set.
        jsonWrapper.addLine(new ColLine(printer.getMarque().toString()));
        jsonWrapper.jumpLine();

        int lineLenght = printer.getLineLenght();
        List<ColLine> colLines = new ArrayList<>();
        // The label column gets 80 and the right-aligned value column 20, the same split used for
        // every setting below.
        colLines.add(new ColLine(CommonsCore.getResourceString(context, R.string.line_length), JsonWrapperReader.TextAlign.LEFT, 80));
        colLines.add(new ColLine(String.valueOf(lineLenght), JsonWrapperReader.TextAlign.RIGHT, 20));
        jsonWrapper.addLines(colLines);
        jsonWrapper.jumpLine();

        // Builds exactly lineLenght 'a' characters so the row can be checked against the paper
        // width; a length of 0 or less yields an empty line.
        String str = "";
        for (int i = 0; i < lineLenght; i++) {
            str += 'a';
        }

        jsonWrapper.addLine(new ColLine(str));

        jsonWrapper.jumpLine();

        colLines = new ArrayList<>();
        colLines.add(new ColLine(CommonsCore.getResourceString(context, R.string.printing_title_size), JsonWrapperReader.TextAlign.LEFT, 80));
        colLines.add(new ColLine(String.valueOf(printer.getTitleTextSize()), JsonWrapperReader.TextAlign.RIGHT, 20));
        jsonWrapper.addLines(colLines);


        colLines = new ArrayList<>();
        colLines.add(new ColLine(CommonsCore.getResourceString(context, R.string.printing_title_width), JsonWrapperReader.TextAlign.LEFT, 80));
        colLines.add(new ColLine(String.valueOf(printer.getTitleWidth()), JsonWrapperReader.TextAlign.RIGHT, 20));
        jsonWrapper.addLines(colLines);
        // Accented and currency characters are inserted into the resource text to test the
        // printer's character set.
        jsonWrapper.addLine(new ColLine(context.getString(R.string.symbole_accent_, "éèàù$£€ç§%"), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(context.getString(R.string.txt_style_gras), JsonWrapperReader.TextAlign.LEFT), JsonWrapper.TextStyle.BOLD);
        jsonWrapper.addLine(new ColLine(context.getString(R.string.txt_style_souligne), JsonWrapperReader.TextAlign.LEFT), JsonWrapper.TextStyle.UNDERSCORE);
        // The cycled "WELCOME" text is printed in MODE_BLACK.
        jsonWrapper.addLine(new ColLine(getWelcomStr()), JsonWrapper.PrintModes.MODE_BLACK);

        jsonWrapper.jumpLine();

        colLines = new ArrayList<>();
        colLines.add(new ColLine(CommonsCore.getResourceString(context, R.string.line_bottom_space), JsonWrapperReader.TextAlign.LEFT, 80));
        colLines.add(new ColLine(String.valueOf(printer.getBottomSpace()), JsonWrapperReader.TextAlign.RIGHT, 20));
        jsonWrapper.addLines(colLines);

        // Logo from the centre_profit source, placed before the cut so it is part of the test.
        jsonWrapper.addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");


        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    private String getWelcomStr() {
        String toRet = "";
        int idx = 0;
        // Integer division sets the target: line length 48 gives 16 characters,
        // "WELCOMEWELCOMEWE"; below 3 the result is empty.
        while (toRet.length() < printer.getLineLenght() / 3) {
            toRet += welcom[idx % welcom.length];
            idx++;
        }
        return toRet;
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.DUMMY;
    }

    @Override
    public long getIdObjet() {
        return -1;
    }

    @Override
    public String getRefDoc() {
        return null;
    }
}
