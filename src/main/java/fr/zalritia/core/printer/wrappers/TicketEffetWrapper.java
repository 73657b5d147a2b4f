/*
 * Builds an extra ticket from a JSON parameter object instead of a stored document. When
 * ApplicationTemplate.isGL() holds, it opens with a logo and a website line picked by the
 * store-brand check. A dash line follows, then the optional bold client name and a bold
 * ticket/date line printed only when both values are present. Each "printer_message" entry is
 * appended as is, then come the optional label and serial number and one line per customisation
 * option decoded from "codec_personnalisation". Blank optional values are skipped. The ticket is
 * typed TICKET_SUP with id 0 and no reference.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class TicketEffetWrapper extends LMBWrapper {

    /**
     * Parameters read by key throughout initJsonWrapper; this class never writes to them.
     */
    private final JSONObject params;

    public TicketEffetWrapper(JSONObject jsonObj) {
        this.params = jsonObj;
    }

    @Override
    public void initJsonWrapper(Context ctx) {
        // Version 0, id 0 and a null type string, as there is no document behind this ticket.
        jsonWrapper = new JsonWrapper(0, 0, null);

        // Logo / Titre
        if (ApplicationTemplate.isGL()) {
            //Logo
            jsonWrapper.addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");

            //Titre
            if (InformationEnseigne.get().isBHVEnseigne()) {
                // The store-brand check picks which website resource is printed under the logo.
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(ctx, R.string.bhv_website), JsonWrapperReader.TextAlign.CENTER));
            } else {
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(ctx, R.string.galeries_website), JsonWrapperReader.TextAlign.CENTER));
            }
            jsonWrapper.jumpLine();
        }

        jsonWrapper.addDashLines();
        jsonWrapper.jumpLine();

        //Nom du client
        String clientNom = GetterUtil.getString(params, "nom_client");
        if (StringUtils.isNotBlank(clientNom)) {
            jsonWrapper.addLine(new ColLine(clientNom, JsonWrapperReader.TextAlign.LEFT), JsonWrapper.TextStyle.BOLD);
        }

        //N° ticket et date
        String codeBarevalue = GetterUtil.getString(params, "code_barre");
        String dateValidation = GetterUtil.getString(params, "date_validation");
        // Number and date share one resource line, so it is printed only when neither is blank.
        if (StringUtils.isNotBlank(codeBarevalue) && StringUtils.isNotBlank(dateValidation)) {
            String str = CommonsCore.getResourceString(ctx, R.string.ticket_supp_wrapper_code_barre_date, codeBarevalue, dateValidation);
            jsonWrapper.addLine(new ColLine(str, JsonWrapperReader.TextAlign.LEFT), JsonWrapper.TextStyle.BOLD);
        }

        // Each element goes whole to jsonWrapper.put, so messages must already be in the wrapper's
        // line format; a non-object element throws JSONException, which is printed and skipped
        // while the loop continues.
        JSONArray printerMessages = GetterUtil.getJsonArray(params, "printer_message");
        for (int i = 0; i < printerMessages.length(); i++) {
            try {
                jsonWrapper.put(printerMessages.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        jsonWrapper.jumpLine();


        String lib = GetterUtil.getString(params, "lib");
        if (StringUtils.isNotBlank(lib)) {
            jsonWrapper.addLine(new ColLine(lib, JsonWrapperReader.TextAlign.LEFT), JsonWrapper.TextStyle.BOLD);
        }

        //Numéro de série
        String numeroSerie = GetterUtil.getString(params, "numero_serie");
        if (StringUtils.isNotBlank(numeroSerie)) {
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(ctx, R.string.numero_serie_value, numeroSerie), JsonWrapperReader.TextAlign.LEFT));
        }


        //Personnalisation
        String carac = GetterUtil.getString(params, "codec_personnalisation");

        // Decoded options are rendered with getStringForOptions(true, ...) and split on line
        // feeds, so "Colour: red\nSize: M" prints as two left-aligned lines.
        List<DocLineCarac> docLineCarac = DocLineCarac.fromStr(carac);

        String forPreview = LMBDocLineWithCarac.getStringForOptions(true, docLineCarac);
        if (StringUtils.isNotBlank(forPreview)) {
            for (String option : forPreview.split("\\n")) {
                jsonWrapper.addLine(new ColLine(option, JsonWrapperReader.TextAlign.LEFT, true));
            }
        }

        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.TICKET_SUP;
    }

    @Override
    public long getIdObjet() {
        // Same 0 used as the JsonWrapper id above.
        return 0;
    }

    @Override
    public String getRefDoc() {
        return null;
    }
}
