/*
 * Builds a printer test ticket. It starts with a title and the printer's name, address, line
 * length and style and symbol flags. It then adds a demo block for each SectionTicketRecette found
 * in the list, and closes with a cut and end. The blocks always come in the same order, whatever
 * order the list has, and duplicate entries change nothing, because each block only checks
 * contains.
 */
package fr.zalritia.core.printer.wrappers.test;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.WrapperType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TicketRecetteWrapper extends LMBWrapper {

    /**
     * Demo blocks that can be picked for the test ticket, each with a string resource for its
     * label.
     */
    public enum SectionTicketRecette {

        IMAGE(R.string.image),
        CODE_BARRE(R.string.code_barre),
        ALIGNEMENTS(R.string.alignements),
        SAUTS_LIGNES(R.string.saut_ligne),
        STYLES(R.string.styles),
        SYMBOLES(R.string.symboles);

        /**
         * Stores a resource id, not text, so getLibelle resolves the label in the language of the
         * context it is given.
         */
        private int resLibelle;

        SectionTicketRecette(int res){
            this.resLibelle = res;
        }

        public String getLibelle(Context context) {
            return context.getString(resLibelle);
        }

        /**
         * Returns a fixed-size list in declaration order, so add or remove on it throws
         * UnsupportedOperationException.
         */
        public static List<SectionTicketRecette> getAllSectionTicketRecette(){
            return Arrays.asList(SectionTicketRecette.values());
        }
    }

    private LMBAbstractTicketPrinter printer;
    /**
     * Only queried with contains, so it must be non-null; an empty list prints just the printer
     * info header.
     */
    private List<SectionTicketRecette> lstSectionTicketRecette;

    public TicketRecetteWrapper(LMBAbstractTicketPrinter printer, List<SectionTicketRecette> lstSectionTicketRecette) {
        this.printer = printer;
        this.lstSectionTicketRecette = lstSectionTicketRecette;
    }

    @Override
    public void initJsonWrapper(Context context) {
        // Zero ids and a null type, since no document stands behind this ticket.
        jsonWrapper = new JsonWrapper(0, 0, null);
        jsonWrapper.addLine(new ColLine(context.getString(R.string.ticket_recette)), JsonWrapper.TextStyle.TAILLE2);
        jsonWrapper.jumpLine();
        jsonWrapper.addLine(new ColLine(context.getString(R.string.infos_imprimante)));
        jsonWrapper.jumpLine();
        // The name and the line length are passed through format string resources, while the
        // address and the two flags are appended after " : ".
        jsonWrapper.addLine(new ColLine(context.getString(R.string.printer_name, printer.getDisplayableName()), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(context.getString(R.string.address) + " : " + printer.getAddress(), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(context.getString(R.string.taille_une_ligne_, printer.getLineLenght()), JsonWrapperReader.TextAlign.LEFT));
        // The boolean results are concatenated, so they print as "true" or "false".
        jsonWrapper.addLine(new ColLine(context.getString(R.string.styles) + " : " + printer.isStyleDisplayable(), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(context.getString(R.string.symboles) + " : " + printer.isSymbolDisplayable(), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.jumpLine();

        if (lstSectionTicketRecette.contains(SectionTicketRecette.IMAGE)) {
            jsonWrapper.addDashLines();
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine(context.getString(R.string.image)));
            jsonWrapper.jumpLine();
            // Uses the inherited company header as the image sample.
            addCompanyHeader(context);
            jsonWrapper.jumpLine();
        }

        if (lstSectionTicketRecette.contains(SectionTicketRecette.CODE_BARRE)) {
            jsonWrapper.addDashLines();
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine(context.getString(R.string.code_barre)));
            jsonWrapper.jumpLine();
            // The same fixed value is printed as a barcode and then as plain text, so a scan can
            // be compared with the printed digits.
            jsonWrapper.addBarCode("01005216000000210");
            jsonWrapper.addLine(new ColLine("01005216000000210"));
            jsonWrapper.jumpLine();
        }

        if (lstSectionTicketRecette.contains(SectionTicketRecette.ALIGNEMENTS)) {
            jsonWrapper.addDashLines();
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine(context.getString(R.string.alignements)));
            jsonWrapper.jumpLine();

            jsonWrapper.addLine(new ColLine(context.getString(R.string.txt_aligne_gauche), JsonWrapperReader.TextAlign.LEFT));
            jsonWrapper.addLine(new ColLine(context.getString(R.string.txt_aligne_droite), JsonWrapperReader.TextAlign.RIGHT));

            // Two columns on one line, left- and right-aligned, each given 50 as the third ColLine
            // argument.
            List<ColLine> multiColLine = new ArrayList<>();
            multiColLine.add(new ColLine(context.getString(R.string.txt_gauche), JsonWrapperReader.TextAlign.LEFT, 50));
            multiColLine.add(new ColLine(context.getString(R.string.txt_droit), JsonWrapperReader.TextAlign.RIGHT, 50));
            jsonWrapper.addLines(multiColLine);
            jsonWrapper.jumpLine();

            // These three texts are longer than a usual line, to show how an over-long line is
            // laid out under each alignment.
            String longTexte = "Texte aligné à gauche non troncable Texte aligné à gauche non troncable Texte aligné à gauche non troncable";
            jsonWrapper.addLine(new ColLine(longTexte, JsonWrapperReader.TextAlign.LEFT));

            String longTexte2 = "Texte centré non troncable Texte centré non troncable Texte centré non troncable Texte centré non troncable";
            jsonWrapper.addLine(new ColLine(longTexte2));

            String longTexte3 = "Texte aligné à droite non troncable Texte aligné à droite non troncable Texte aligné à droite non troncable";
            jsonWrapper.addLine(new ColLine(longTexte3, JsonWrapperReader.TextAlign.RIGHT));
            jsonWrapper.jumpLine();

            String longTexteS = "Texte troncable Texte troncable Texte troncable troncable Texte troncable Texte troncable troncable Texte troncable Texte troncable";
            // The only line here that passes true as the second ColLine argument, in contrast to
            // the lines above labelled non-truncatable.
            jsonWrapper.addLine(new ColLine(longTexteS, true));
            jsonWrapper.jumpLine();
        }

        if (lstSectionTicketRecette.contains(SectionTicketRecette.SAUTS_LIGNES)) {
            jsonWrapper.addDashLines();
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine("Sauts de ligne"));
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine("Début 3 sauts de ligne"));
            // Three jumps between the start and end markers, so the gap can be checked against the
            // count in the labels.
            jsonWrapper.jumpLine(3);
            jsonWrapper.addLine(new ColLine("Fin 3 sauts de ligne"));
            jsonWrapper.jumpLine();
            jsonWrapper.addDashLines();
            jsonWrapper.jumpLine();
        }

        // Unlike the earlier blocks, this one and SYMBOLES open without a dash line. They rely on
        // the dash line that closes SAUTS_LIGNES or STYLES when those blocks are printed.
        if (lstSectionTicketRecette.contains(SectionTicketRecette.STYLES)) {
            jsonWrapper.addLine(new ColLine("Styles"));
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine("AUCUN STYLE - aucun style"));
            // Each line is printed in the style its label names, next to an unstyled reference
            // line above.
            jsonWrapper.addLine(new ColLine("GRAS - gras"), JsonWrapper.TextStyle.BOLD);
            jsonWrapper.addLine(new ColLine("SOULIGNE - souligné"), JsonWrapper.TextStyle.UNDERSCORE);
            jsonWrapper.addLine(new ColLine("TAILLE2 - taille2"), JsonWrapper.TextStyle.TAILLE2);
            jsonWrapper.addLine(new ColLine("TAILLE3 - taille3"), JsonWrapper.TextStyle.TAILLE3);
            jsonWrapper.addLine(new ColLine("TAILLE4 - taille4"), JsonWrapper.TextStyle.TAILLE4);
            jsonWrapper.addLine(new ColLine("LARGE - large"), JsonWrapper.TextStyle.LARGE);
            jsonWrapper.jumpLine();
            jsonWrapper.addDashLines();
            jsonWrapper.jumpLine();
        }

        if (lstSectionTicketRecette.contains(SectionTicketRecette.SYMBOLES)) {
            // Accented letters and symbols, to be read against the symbol flag printed in the
            // header.
            jsonWrapper.addLine(new ColLine("Accents et symboles"));
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine("accent : '"));
            jsonWrapper.addLine(new ColLine("e accent aigu : é"));
            jsonWrapper.addLine(new ColLine("e accent grave : è"));
            jsonWrapper.addLine(new ColLine("a accent grave : à"));
            jsonWrapper.addLine(new ColLine("e accent circonflexe : ê"));
            jsonWrapper.addLine(new ColLine("o accent circonflexe : ô"));
            jsonWrapper.addLine(new ColLine("dollar : $"));
            jsonWrapper.addLine(new ColLine("euro : €"));
            jsonWrapper.addLine(new ColLine("pourcent : %"));
            jsonWrapper.addLine(new ColLine("arobase : @"));
            jsonWrapper.addLine(new ColLine("dièse : #"));
            jsonWrapper.addLine(new ColLine("slash : /"));
            jsonWrapper.addLine(new ColLine("underscore : _"));
            jsonWrapper.addLine(new ColLine("parenthèse ouvrante : ("));
            jsonWrapper.addLine(new ColLine("parenthèse fermante : )"));
            jsonWrapper.jumpLine();
        }

        // The cut comes after every chosen block, and end is called last to close the payload.
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    /**
     * A DUMMY type, id 0 and null reference, since the ticket is not tied to any document.
     */
    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.DUMMY;
    }

    @Override
    public long getIdObjet() {
        return 0;
    }

    @Override
    public String getRefDoc() {
        return null;
    }
}
