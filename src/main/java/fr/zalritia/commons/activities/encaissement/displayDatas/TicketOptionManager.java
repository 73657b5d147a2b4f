/*
 * Holds one on/off choice for each end-of-sale option. Each subclass fixes its title resource and
 * starting state, and of the six subclasses only the ticket print starts chosen. isVisible returns
 * true in the base class, so an option that may be hidden has to override it. setActive changes
 * the choice at any time.
 */
package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.content.Context;

import fr.zalritia.commons.R;

/**
 * An option of the sale's end (print the ticket, a gift ticket, a receipt, the invoice, send the
 * ticket or the invoice by mail): its title, whether it is offered, and whether it is chosen.
 * Printing the ticket is chosen at first, the others are not.
 */
public abstract class TicketOptionManager {

    /**
     * This is the current choice; it starts at the value the subclass passes to the constructor.
     */
    private boolean active;

    protected TicketOptionManager(boolean activeByDefault) {
        this.active = activeByDefault;
    }

    public abstract String getTitle(Context context);

    public boolean isVisible() {
        // The base class reports every option as offered, and none of the subclasses here override
        // this.
        return true;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static class PrintTicketOptionManager extends TicketOptionManager {
        public PrintTicketOptionManager() {
            // This is the only option that is chosen by default.
            super(true);
        }

        @Override
        public String getTitle(Context context) {
            // Each title is read from the given Context on every call, so it follows that
            // context's resources.
            return context.getString(R.string.ticket_de_caisse);
        }
    }

    public static class PrintTicketCadeauOptionManager extends TicketOptionManager {
        public PrintTicketCadeauOptionManager() {
            super(false);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.ticket_cadeau);
        }
    }

    public static class PrintRecuOptionManager extends TicketOptionManager {
        public PrintRecuOptionManager() {
            super(false);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.option_recu);
        }
    }

    public static class PrintFactureOptionManager extends TicketOptionManager {
        public PrintFactureOptionManager() {
            super(false);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.facture);
        }
    }

    public static class SendTicketOptionManager extends TicketOptionManager {
        public SendTicketOptionManager() {
            super(false);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.option_envoi_ticket);
        }
    }

    public static class SendFactureOptionManager extends TicketOptionManager {
        public SendFactureOptionManager() {
            super(false);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.option_envoi_facture);
        }
    }
}
