/*
 * Base for NF ticket models built on a document that is at once an IDocument, a NormeNFBehavior, a
 * WithBarCode and a WithLmUuid. Each instance reads the profit-centre code from MappingManager
 * when it is created. It holds a line-number map that callers supply through setMapNumLine. Two
 * label items give fixed labels for tickets and notes, with display text taken from Android
 * resources.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;

import java.util.HashMap;

public abstract class AbstractTicket<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends ModelNF<T> {

    /**
     * Stays null until setMapNumLine is called, and subclasses such as TicketCompteClient read it,
     * so set it before using them.
     */
    protected HashMap<InfoNfParam.TypeLine, Integer> mapNumLine;
    /**
     * Runs as a field initializer on every construction, before the constructor body.
     */
    protected String codeCentreProfit = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPANY_CODE_CENTRE_PROFIT);

    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "Ticket";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_details);
        }
    };

    public static final MultipleLabelsItem ITEM_NOTE = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "Note";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_note_details);
        }
    };

    public AbstractTicket(T docNF) {
        super(docNF);
    }

    public void setMapNumLine(HashMap<InfoNfParam.TypeLine, Integer> mapNumLine) {
        this.mapNumLine = mapNumLine;
    }

    /**
     * Every ticket model reports an empty operation type unless a subclass overrides this.
     */
    @Override
    public String getTypeOperation() {
        return "";
    }

}
