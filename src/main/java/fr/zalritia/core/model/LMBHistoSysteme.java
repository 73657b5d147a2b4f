/*
 * Models entries of the historique_events_systeme table. The base class has no info text, and each
 * nested subclass builds French info text from the entry's JSON params for app updates, app
 * launches and backups.
 */
package fr.zalritia.core.model;

import android.content.Context;

import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class LMBHistoSysteme extends LMBHistoAbstract {

    public static String SQL_TABLE = "historique_events_systeme";

    public LMBHistoSysteme() {
        super();
    }

    protected LMBHistoSysteme(HistoriqueAction.HistoriqueSystemAction histo) {
        super(histo);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return SQL_TABLE;
    }

    @Override
    public int getIdRefType() {
        return super.getIdRefType();
    }

    @Override
    protected String getInfosFromParams(Context context) {
        // Plain system events without a specific subclass have no info text.
        return null;
    }

    public static class HistoSystemMajApk extends LMBHistoSysteme {

        @Override
        protected String getInfosFromParams(Context context) {
            JSONObject histoParams = getHistoParams();
            String before = GetterUtil.getString(histoParams, "before_value");
            String after = GetterUtil.getString(histoParams, "after_value");
            // before_value and after_value are shown as given, for example "Ancienne version : 1.2
            // - Nouvelle version : 1.3".
            return "Ancienne version : " + before + " - Nouvelle version : " + after;
        }
    }

    public static class HistoSystemLaunchApp extends LMBHistoSysteme {

        @Override
        protected String getInfosFromParams(Context context) {
            JSONObject histoParams = getHistoParams();
            String version = GetterUtil.getString(histoParams, "version");
            return "Version : " + version;
        }
    }

    public static class HistoSystemSauvegarde extends LMBHistoSysteme {

        @Override
        protected String getInfosFromParams(Context context) {
            String infos = "";

            // This class serves both SAVE_GENERATED and SAVE_SENT. Only SAVE_SENT adds the content
            // type; SAVE_GENERATED yields an empty string.
            if (getRefEventAction() == LMBHistoEventAction.RefEventAction.SAVE_SENT) {
                JSONObject histoParams = getHistoParams();
                String contentType = GetterUtil.getString(histoParams, "content_type");
                infos = "Type : " + contentType;
            }

            return infos;
        }
    }
}
