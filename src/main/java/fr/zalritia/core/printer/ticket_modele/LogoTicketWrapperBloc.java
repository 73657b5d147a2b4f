package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.graphics.Bitmap;

import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le logo en tete du ticket : celui du profil (centre de profit) ou une image dont le chemin est
 * donne dans les parametres du modele. Seule la reference est mise dans le ticket ; l'image est
 * chargee a l'impression ({@link #getBitmap(JSONObject)}).
 */
public class LogoTicketWrapperBloc extends TicketWrapperBloc {

    public static final String IMG_SRC = "img_src";
    public static final String IMG_URL = "img_url";

    public enum ImgSrc {
        centre_profit,
        url
    }

    private ImgSrc source = ImgSrc.centre_profit;
    private String url = "";

    @Override
    public void manageParams() {
        try {
            source = ImgSrc.valueOf(GetterUtil.getString(params, IMG_SRC));
        } catch (IllegalArgumentException e) {
            source = ImgSrc.centre_profit;
        }
        url = GetterUtil.getString(params, IMG_URL);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(IMG_SRC, source.name());
            json.put(IMG_URL, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.Logo;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        if (source == ImgSrc.url && StringUtils.isNotBlank(url)) {
            wrapper.addLogo(ImgSrc.url, url);
        } else {
            wrapper.addLogo();
        }
        return wrapper;
    }

    /**
     * L'image d'une commande "special" : le logo du profil, ou l'image du chemin img_url. Null si
     * elle manque.
     */
    public static Bitmap getBitmap(JSONObject params) {
        ImgSrc src;
        try {
            src = ImgSrc.valueOf(GetterUtil.getString(params, IMG_SRC));
        } catch (IllegalArgumentException e) {
            src = ImgSrc.centre_profit;
        }
        if (src == ImgSrc.url) {
            String path = GetterUtil.getString(params, IMG_URL);
            return StringUtils.isBlank(path) ? null : BitmapUtils.loadAutoScaledBitmap(path);
        }
        return RoverCashProfiles.getCompanyLogo();
    }
}
