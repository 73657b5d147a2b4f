/*
 * Gates adding an article to the cart on the current seller's permission, named by the
 * required_permissions parameter. onAjoutPanier parses the parameters, looks the permission up by
 * name and validates the add when the seller holds it. Otherwise it hands the add data to the
 * subclass's askPermission.
 */
package fr.zalritia.core.process.effetArticle.effects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

public abstract class PermissionVendeur extends ArticleEffet implements EffectDatas.OnAjoutPanier {

    private Params params;

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.required_permissions;
    }

    @Override
    protected void doSerializeParams() {
        // A null result falls back to an empty permission name rather than leaving params unset.
        params = new Gson().fromJson(jsonParam, Params.class);
        if(params == null){
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new Params();
            params.requiredPermissions = "";
        }
    }

    @Override
    public void onAjoutPanier(EffectDatas.AjoutPanierDatas data) {
        serializeParams();
        String requiredPermissionsParams = params.requiredPermissions;
        LMBPermission permissionUnlock = LMBPermission.getPermissionByName(requiredPermissionsParams);
        LMBVendeur vendeurCurrent = VendeurHolder.getCurrentVendeur();
        // An unknown or empty name gives a null permission, handled like a permission the seller
        // lacks.
        if(permissionUnlock == null || !vendeurCurrent.isAllowedTo(permissionUnlock)) {
            Log_Dev.effetArticle.i(getClass(), "onAjoutPanier", "Permission necessaire: "+requiredPermissionsParams);
            askPermission(data, permissionUnlock);
        }else {
            Log_Dev.effetArticle.i(getClass(), "onAjoutPanier", "Permission ok: "+requiredPermissionsParams);
            data.validate();
        }
    }

    /**
     * Receives the permission that was looked up, which may be null when the name matched nothing.
     */
    protected abstract void askPermission(EffectDatas.AjoutPanierDatas data, LMBPermission permissionUnlock) ;

    private static class Params{
        @SerializedName("required_permissions")
        String requiredPermissions;
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }
}
