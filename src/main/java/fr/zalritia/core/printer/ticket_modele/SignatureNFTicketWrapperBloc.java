package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.profile.ProfileHolder;

import org.json.JSONObject;

/**
 * Prints the signature footer. In the demo profile it prints two upper-case notices and returns at
 * once, so no NF525 data is added. Otherwise, expense-note models get a "not valid" notice, then
 * the NF525 version line and the signature JSON objects are appended. The NF525 part runs only
 * when the document implements NormeNFBehavior, the parameter is an InfoNfParam and it holds
 * TicketInfosNF; each failed condition logs a debug message and prints nothing more.
 */
public class SignatureNFTicketWrapperBloc extends TicketWrapperBloc {

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        //MOD ECOLE :
        if(ProfileHolder.isActiveProfileDemo()){
            wrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.mode_ecole).toUpperCase(), JsonWrapperReader.TextAlign.CENTER));
            wrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.non_valable_encaissement).toUpperCase(), JsonWrapperReader.TextAlign.CENTER));
            return wrapper;
        }

        // modelType is inherited from the bloc. This line is printed in addition to the NF
        // signature, not instead of it, since the method does not return here.
        if(modelType == LMBImpressionTicketModele.ImpressionTicketModelType.note_de_frais){
            wrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.non_valable_encaissement).toUpperCase(), JsonWrapperReader.TextAlign.CENTER));
        }

        //SIGNATURE : NF 525
        if (document instanceof NormeNFBehavior) {
            if (modelParam instanceof InfoNfParam) {
                InfoNfParam infoNfParam = (InfoNfParam) modelParam;
                if (infoNfParam.getTicketInfosNF() != null) {
                    String infoVersion = TicketInfosNF.getInfoVersion(context);
                    // The version line is printed in bold text mode above the signature entries.
                    wrapper.addLine(new ColLine(infoVersion), JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);

                    for (JSONObject jsonObject : infoNfParam.getTicketInfosNF().getTicketNFSignature()) {
                        // Each signature entry is already a JSONObject and is put into the wrapper
                        // as it stands, without going through ColLine formatting.
                        wrapper.put(jsonObject);
                    }
                } else {
                    Log_Dev.nf.d(SignatureNFTicketWrapperBloc.class, "manageJSONWrapper", "modelParam.ticketInfosNF null");
                }
            } else {
                Log_Dev.nf.d(SignatureNFTicketWrapperBloc.class, "manageJSONWrapper", "modelParam not InfoNfParam");
            }
        } else {
            Log_Dev.nf.d(SignatureNFTicketWrapperBloc.class, "manageJSONWrapper", "Document not NormeNFBehavior");
        }

        return wrapper;
    }

    @Override
    public BlocType getType() {
        return BlocType.Signature;
    }
}
