/*
 * Builds the print layout for a coupon. When ApplicationTemplate.isGL() is true it adds a logo and
 * a centred website line, choosing the string from the brand check. Then come a dashed separator,
 * every block in the printer_message array of params, the coupon number as a barcode and as
 * centred text, and a cut. initJsonWrapper creates a new jsonWrapper each time it is called, and
 * end() closes the layout.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponWrapper extends LMBWrapper {


    private final String numCoupon;
    private final JSONObject params;

    public CouponWrapper(String numCoupon, JSONObject params){
        this.numCoupon = numCoupon;
        this.params = params;
    }

    @Override
    public String getRefDoc() {
        return numCoupon;
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(0, 0, null);

        if(ApplicationTemplate.isGL()){
            jsonWrapper.addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");
            if(InformationEnseigne.get().isBHVEnseigne()){
                jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.bhv_website), JsonWrapperReader.TextAlign.CENTER));
            } else {
                jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.galeries_website), JsonWrapperReader.TextAlign.CENTER));
            }
            jsonWrapper.jumpLine();
        }
        jsonWrapper.addDashLines();
        jsonWrapper.jumpLine();


        // Each array element is handed to put unchanged.
        JSONArray jsonArray = GetterUtil.getJsonArray(params, "printer_message");

        for (int i = 0; i < jsonArray.length(); i++) {
            // An element that cannot be read as a JSON object is skipped after its stack trace is
            // printed, and the loop goes on with the rest.
            try {
                jsonWrapper.put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        jsonWrapper.jumpLine();
        jsonWrapper.addBarCode(numCoupon);
        jsonWrapper.addLine(new ColLine(numCoupon, JsonWrapperReader.TextAlign.CENTER));
        jsonWrapper.jumpLine();


        jsonWrapper.addCut();

        jsonWrapper.end();
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.COUPON;
    }

    /**
     * Coupons report object id 0.
     */
    @Override
    public long getIdObjet() {
        return 0;
    }

}
