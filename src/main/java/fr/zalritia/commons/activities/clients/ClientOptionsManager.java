/*
 * Defines the option entries shown for a client. The Option base class takes a title resource, a
 * log element and a description, and always uses the white colour and the client option layout.
 * Its title is upper-cased, and it reveals a lock marker when isAllowed() is false. The subclasses
 * only fix the title resource, the log element and, for three of them, a description key.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.core.logger.Log_User;

public class ClientOptionsManager {

    public static abstract class Option extends OptionLine.Click {

        public Option(int descriptionID, Log_User.Element element, String description) {
            // Every client option passes android.R.color.white as the first OptionLine.Click
            // argument.
            super(android.R.color.white, descriptionID, element, description);
        }

        @Override
        protected final int getClickResLayoutId() {
            // Declared final, so every subclass uses the same option layout, and that layout must
            // contain option_locked.
            return R.layout.layout_option_client;
        }

        @Override
        protected String getTitle(Context context) {
            // The title resource is upper-cased in the default locale, so "historique" becomes
            // "HISTORIQUE".
            return context.getString(getTitleResID()).toUpperCase();
        }

        @Override
        protected View generateView(Activity activity, ViewGroup viewGroup) {
            View view = super.generateView(activity, viewGroup);
            // The view stays in place when the option is not allowed; only the lock marker is made
            // visible on top of it.
            if (!isAllowed())
                view.findViewById(R.id.option_locked).setVisibility(View.VISIBLE);
            return view;
        }
    }

    public static abstract class OptionAvantages extends Option {

        public OptionAvantages(String description) {
            super(R.string.avantages, Log_User.Element.ANNUAIRE_AVANTAGES_CLIENT, description);
        }
    }

    public static abstract class OptionModifierFiche extends Option {

        public OptionModifierFiche(String description) {
            // Logs with the same element as OptionOpenCommandes, so clicks on either option are
            // recorded under ANNUAIRE_OPEN_COMMANDES_CLIENT.
            super(R.string.modifier_la_fiche_all_caps, Log_User.Element.ANNUAIRE_OPEN_COMMANDES_CLIENT, description);
        }

        @Override
        public String getDescriptionName() {
            // Fixed key for this option; OptionAvantages does not override getDescriptionName and
            // keeps the inherited one.
            return "modifier";
        }

    }

    public static abstract class OptionOpenHistorique extends Option {

        public OptionOpenHistorique(String description) {
            super(R.string.historique, Log_User.Element.ANNUAIRE_OPEN_HISTORIQUE_CLIENT, description);
        }

        @Override
        public String getDescriptionName() {
            return "historique";
        }

    }

    public static abstract class OptionOpenCommandes extends Option {

        public OptionOpenCommandes(String description) {
            super(R.string.menu_commandes_client, Log_User.Element.ANNUAIRE_OPEN_COMMANDES_CLIENT, description);
        }

        @Override
        public String getDescriptionName() {
            return "commande";
        }
    }

}
