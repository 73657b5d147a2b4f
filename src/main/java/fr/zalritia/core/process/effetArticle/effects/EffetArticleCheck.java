/*
 * Static lookups that turn an article's configured permission effects into maps keyed by
 * characteristic id. Both read every stored JSON parameter set for the article through
 * RefArticleEffet.getAllParams and skip any entry that Gson turns into null. One map gives each
 * characteristic a single permission, checked by canSet when its value is raised. The other gives
 * characteristics lists of permissions for editing a personalization option.
 */
package fr.zalritia.core.process.effetArticle.effects;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EffetArticleCheck {

    public static class PermForCaracAndValue {
        public LMBPermission permission;

        public PermForCaracAndValue (LMBPermission permission){
            this.permission = permission;
        }

        /**
         * A value at or below the reference is allowed without any check; a higher one needs the
         * current seller to hold the permission. With reference 3, value 2 passes, while value 5
         * passes only with the permission.
         */
        public boolean canSet(String value, String reference){
            return  (GetterUtil.getInt(value) <= GetterUtil.getInt(reference))
                    || VendeurHolder.getCurrentVendeur().isAllowedTo(this.permission);

        }
    }

    public static class permission_change_condition_vente {
        private static class Params {

            @SerializedName("id_carac")
            Long idCarac;

            @SerializedName("required_permission")
            String ref_permission;
        }

        /**
         * Later parameter sets overwrite earlier ones for the same carac id, so only the last
         * permission per characteristic is kept; whatever getPermissionByName returns, null
         * included, is stored as is.
         */
        public static HashMap<Long, PermForCaracAndValue> getPermForCaracValue(Long idArticle) {
            List<String> params = RefArticleEffet.getAllParams(RefArticleEffet.permission_change_condition_vente, idArticle);
            HashMap<Long, PermForCaracAndValue> perms = new HashMap<>();
            for(String json : params) {
                Params param = new Gson().fromJson(json, EffetArticleCheck.permission_change_condition_vente.Params.class);
                if (param == null) {
                    Log_Dev.effetArticle.w(EffetArticleCheck.class, "getPermForCaracValue", "L'effet " + RefArticleEffet.permission_change_condition_vente.name() + " est mal configuré");
                } else {
                    LMBPermission permission = LMBPermission.getPermissionByName(param.ref_permission);
                    perms.put(param.idCarac, new PermForCaracAndValue(permission));
                }
            }
            return perms;
        }
    }

    public static class permission_edit_perso_option {
        private static class Params{

            @SerializedName("id_caracs")
            Long[] idCaracs;

            @SerializedName("required_permissions")
            String ref_permission;

        }

        /**
         * Looks up by the article's key value converted to a Long.
         */
        public static HashMap<Long, List<LMBPermission>> getCaracAndPerms(LMBArticle article){
            return getCaracAndPerms(Long.valueOf(article.getKeyValue()));
        }
        /**
         * Permissions accumulate here: two parameter sets both naming carac 7 give carac 7 a list
         * of both permissions, and a permission that resolves to null is left out. A
         * JsonSyntaxException is caught per entry, so one malformed set does not stop the rest.
         */
        public static HashMap<Long, List<LMBPermission>> getCaracAndPerms(Long idArticle) {
            List<String> params = RefArticleEffet.getAllParams(RefArticleEffet.permission_edit_perso_option, idArticle);
            HashMap<Long, List<LMBPermission>> perms = new HashMap<>();
            for (String json : params) {
                try {
                    Params param = new Gson().fromJson(json, EffetArticleCheck.permission_edit_perso_option.Params.class);
                    if (param == null) {
                        Log_Dev.effetArticle.w(EffetArticleCheck.class, "getPermForCaracValue", "L'effet " + RefArticleEffet.permission_edit_perso_option.name() + " est mal configuré");
                    } else {
                        // idCaracs must be present in each parsed set; every listed id receives
                        // the same permission.
                        for (Long idCarac : param.idCaracs) {
                            LMBPermission permission = LMBPermission.getPermissionByName(param.ref_permission);
                            if(permission != null) {
                                if (perms.containsKey(idCarac)) {
                                    perms.get(idCarac).add(permission);
                                } else {
                                    List<LMBPermission> permissions = new ArrayList<>();
                                    permissions.add(permission);
                                    perms.put(idCarac, permissions);
                                }
                            }
                        }
                    }
                } catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
            }
            return perms;
        }
    }
}
