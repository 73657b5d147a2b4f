/*
 * Prints the client section of a ticket: a name line, an optional address line, then either phone
 * and email for a private client or a Siret line for any other client. Three display flags start
 * with defaults and are overwritten from the bloc params in manageParams. If the document has no
 * client, the wrapper is returned with nothing added.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;

public class ClientTicketWrapperBloc extends TicketWrapperBloc {

    private static final String ADDRESS = "adresse";
    private static final String PHONE = "telephone";
    private static final String MAIL = "email";

    private boolean showAddress = true;
    private boolean showPhone = true;
    private boolean showMail = false;


    @Override
    public BlocType getType() {
        return BlocType.Client;
    }

    @Override
    public void manageParams() {
        // Address and phone are shown unless the params switch them off; email stays hidden unless
        // the params switch it on.
        showAddress = GetterUtil.getBoolean(params, ADDRESS, true);
        showPhone = GetterUtil.getBoolean(params, PHONE, true);
        showMail = GetterUtil.getBoolean(params, MAIL, false);
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam param) {
        Client client = document.getClient();
        if(client != null) {
            wrapper.jumpLine();
            wrapper.addLine(new ColLine("Client : " + getClientName(client), JsonWrapperReader.TextAlign.LEFT, true));
            if(showAddress) {
                // Newlines are removed so the address fits on one printed line. With both parts
                // filled in, e.g. "3 rue X" and "75001 Paris", the line reads "Adresse : 3 rue X,
                // 75001 Paris". If either part is blank, the parts are joined with a space and no
                // comma.
                String adresse = client.getAdresse().replace("\n", "");
                String ville = client.getCp() + " " + client.getVille();
                if(!StringUtils.isBlank(adresse) && !StringUtils.isBlank(ville)){
                    wrapper.addLine(new ColLine("Adresse : " + adresse + ", " + ville, JsonWrapperReader.TextAlign.LEFT, true));
                } else {
                    wrapper.addLine(new ColLine("Adresse : " + adresse + " " + ville, JsonWrapperReader.TextAlign.LEFT, true));
                }
            }
            // Phone and email are printed only for private clients, and each only when its flag is
            // set. Other clients get the Siret line instead.
            if(client.isParticular()){
                if(showPhone){
                    wrapper.addLine(new ColLine("Téléphone : " + client.getTel1(), JsonWrapperReader.TextAlign.LEFT, true));
                }
                if(showMail) {
                    wrapper.addLine(new ColLine("Email : " + client.getMail(), JsonWrapperReader.TextAlign.LEFT, true));

                }
            } else {
                wrapper.addLine(new ColLine("Siret : " + client.getSiret(), JsonWrapperReader.TextAlign.LEFT, true));
            }
        }
        return wrapper;
    }

    /**
     * A private client uses the displayable name. Any other client gets the legal form, when set,
     * placed directly before the organisation name.
     */
    private String getClientName(Client client){
        if(client.isParticular()){
            return client.getDisplayableName();
        }
        return (client.getFormeJuridique() != null ? client.getFormeJuridique() : "") + client.getNom_organisation();
    }


}
