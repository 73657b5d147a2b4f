/*
 * Runs the identified-client article effect. It checks that the document's client has the fields
 * named in params and completes with true at once when none are missing. Otherwise it posts an
 * AskClientPopup to the main thread, listing all configured fields and marking the missing ones.
 * The popup's result is ORed with whether the trigger was ajout_panier, so adding an article to
 * the cart still completes with true when the popup reports false.
 */
package fr.zalritia.commons.process.articleEffet.clientIdentifie;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClientIdentifie extends fr.zalritia.core.process.effetArticle.effects.ClientIdentifie {
    @Override
    protected void effet(Activity activity,
                         LMDocument doc,
                         LMBArticle article,
                         LMBArticleEffetAssocie.Declenchement declenchement,
                         final GetResponse<Boolean> onComplete) {

        Client currentClient = doc.getClient();

        // The list is built from the configured names through valueOf, which throws on an unknown
        // name; null params leave it empty.
        List<RequiredFields> requiredFields = new ArrayList<>();
        if (params != null) {
            for (int i = 0; i < params.requiredFields.length; i++) {
                requiredFields.add(RequiredFields.valueOf(params.requiredFields[i]));
            }
        }


        if (currentClient != null) {
            // An address counts as present only when address, postcode and town are all non-empty;
            // if any one is empty, the field stays required.
            if (requiredFields.contains(RequiredFields.address)) {
                if (!(currentClient.getAdresse().isEmpty() || currentClient.getCp().isEmpty() || currentClient.getVille().isEmpty())) {
                    requiredFields.remove(RequiredFields.address);
                }
            }
            if (requiredFields.contains(RequiredFields.email)) {
                if (!(currentClient.getMail().isEmpty())) {
                    requiredFields.remove(RequiredFields.email);
                }
            }
            if (requiredFields.contains(RequiredFields.telephone)) {
                if (!(currentClient.getTel1().isEmpty())) {
                    requiredFields.remove(RequiredFields.telephone);
                }
            }
            // The list can only be non-empty when params was non-null, so the else branch below
            // can read params.requiredFields directly.
            if (requiredFields.size() == 0) {
                onComplete.onResponse(true);
            } else {
                List<String> fieldNames = new ArrayList<>();
                for (RequiredFields field : requiredFields) {
                    fieldNames.add(field.getFieldName(activity));
                }
                // The check first skips building the message when debug logging for this effect is
                // off.
                if (Log_Dev.effetArticle.d()) {
                    Log_Dev.effetArticle.d(getClass(),
                            "ClientIdentife#run",
                            String.format("Lancement de la demande d'infos client supplémentaire : %s",
                                    StringUtils.join(fieldNames, ", ")));
                }
                // The popup gets the missing fields for colouring and the full configured names
                // for its list.
                requireUsers(activity,
                        doc,
                        article,
                        declenchement,
                        requiredFields,
                        params.requiredFields,
                        onComplete);
            }
        } else {
            // With no client attached, no field is removed, so every configured field is passed as
            // missing and shown in red.
            Log_Dev.effetArticle.d(getClass(), "ClientIdentife#run", "Lancement de la demande de choix client");
            requireUsers(activity,
                    doc,
                    article,
                    declenchement,
                    requiredFields,
                    params != null ? params.requiredFields : new String[0],
                    onComplete);
        }
    }

    private void requireUsers(final Activity activity, final LMDocument doc, final LMBArticle article, final LMBArticleEffetAssocie.Declenchement declenchement, final List<RequiredFields> requiredFields, final String[] fieldNames,
                              final GetResponse<Boolean> onDataInput) {
        // Posting to the main looper builds and shows the dialog on the UI thread, whatever thread
        // called effet.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            AskClientPopup creationClientPopup = new AskClientPopup(activity, article.getLibelle(), doc != null ? doc.getClient() : null, requiredFields, fieldNames,
                    result -> onDataInput.onResponse(result || declenchement.equals(LMBArticleEffetAssocie.Declenchement.ajout_panier)));
            creationClientPopup.show();
        });
    }
}
