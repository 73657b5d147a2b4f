/*
 * Uploads a zipped archive to a remote API as a multipart POST and reports progress and the
 * outcome to an UploaderListener. sendFile stores the archive, zip file and type on the instance
 * and picks a request class and credentials. It then asks the subclass hooks getAPI, getFormDatas
 * and getPostJson for the URL, form fields and JSON body. On success the zip is deleted, the
 * subclass hook onUploadSuccess runs, and the archive row is marked ok with the size the server
 * returned. ArchiveNFUploader and SaveUploader fill these hooks for two kinds of archive, and
 * SaveUploader also signs the zip and records that signature after upload.
 */
package fr.zalritia.core.appHealth.archives;

import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchivesNF;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureUtils;
import fr.zalritia.core.sending.CountingRequestBody;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArchiveUploader<ARCHIVE extends ArchivesTables> {

    public static final String ID_TERMINAL = "id_terminal";
    public static final String APP_VERSION = "app_version";
    public static final String SIGNATURE = "signature";
    private static final String FILE_DATA = "filedata";
    private static final String NORME = "norme";
    /**
     * Read once when the class is initialised, so this base stays fixed even though onFailed later
     * overwrites the code stored on the shared ERROR_SERVER constant.
     */
    private static final int SERVER_ERROR_BASE_CODE = UploadArchiveError.ERROR_SERVER.getCodeError();
    /**
     * Set by each sendFile call and read by the subclass hooks, so one instance holds the state of
     * one upload at a time.
     */
    protected ARCHIVE archive;
    protected File zipFile;
    protected String type;

    public void sendFile(ARCHIVE arch, File zipFile, String type, final UploaderListener listener) {
        this.archive = arch;
        this.zipFile = zipFile;
        this.type = type;
        Log_Dev.archive.i(getClass(), "sendFile", "Debut envoie archive " + type);
        HttpRequestNew request;
        httpResponseListenerNew responseListener = new httpResponseListenerNew() {
            @Override
            public void onFailed(int responseCode, String body) {
                Log_Dev.sauvegarde.w(ArchiveUploader.class, "sendFile#onFailed", "" + responseCode + " " + body);
                if (responseCode == 401) {
                    listener.onUploadFail(UploadArchiveError.ERROR_LOGIN_MDP, UploadArchiveError.ERROR_LOGIN_MDP.getDisplayMessage(CommonsCore.getContext()));
                } else if (responseCode == -1 || responseCode == -2) {
                    listener.onUploadFail(UploadArchiveError.ERROR_HTTP, body);
                } else {
                    // The HTTP status is folded into the base code: with a response of 500 the
                    // stored code becomes base × 1000 + 500, so both parts can be read back. It is
                    // written on the enum constant shared by every caller.
                    UploadArchiveError.ERROR_SERVER.setCodeError(SERVER_ERROR_BASE_CODE * 1000 + responseCode);
                    listener.onUploadFail(UploadArchiveError.ERROR_SERVER, body);
                }
            }

            @Override
            public void onSuccess(HttpResponseNew response) {
                try {
                    // The local zip is deleted first, so if a later step throws, the file is
                    // already gone and the listener gets ERROR_SET_STATUT_SUCCESS instead of
                    // onTransfertOk.
                    zipFile.delete();

                    Log_Dev.sauvegarde.i(ArchiveUploader.class, "sendFile#onSuccess", "Succès de la sauvegarde");
                    JSONObject body=response.body;
                    onUploadSuccess(body);
                    // A missing "filesize" yields -1, which setOnSuccess then stores as the
                    // archive weight.
                    long fileSize = GetterUtil.getLong(body, "filesize", -1L);
                    arch.setOnSuccess(fileSize);
                    listener.onTransfertOk(fileSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(UploadArchiveError.ERROR_SET_STATUT_SUCCESS);
                }
            }
        };

        // Forced archives skip the credential check and are sent with an empty email and the MD5
        // of an empty string. Otherwise a blank stored email or password fails the upload at once,
        // before any request is built.
        if (!archive.isForce()) {
            String clientEmail = RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.get();
            String clientMdp = RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.get();
            if (StringUtils.isBlank(clientEmail) || StringUtils.isBlank(clientMdp)) {
                listener.onUploadFail(UploadArchiveError.ERROR_LOGIN_MDP, UploadArchiveError.ERROR_LOGIN_MDP.getDisplayMessage(CommonsCore.getContext()));
                return;
            }
            // Only saves whose destination is lmb use the LMB request with the WS prefix. Every
            // other non-forced archive authenticates with the stored client email and hashed
            // password.
            if(archive instanceof Sauvegardes && ((Sauvegardes) archive).destination == Sauvegardes.Destination.lmb){
                request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, getAPI(), responseListener);
            }else{
                request = new RCHttpRequestNew(getAPI(), clientEmail, clientMdp, responseListener);
            }

        } else {
            request = new RCHttpRequestNew(getAPI(), "", EncodeUtils.inMD5(""), responseListener);
        }
        // For SaveUploader this call also computes signatureZip, which onUploadSuccess reads
        // later, so it has to run before executePost.
        HashMap<String, String> formDatas = getFormDatas();
        for (String key : formDatas.keySet()) {
            Log_Dev.sauvegarde.i(ArchiveUploader.class, "sendFile", "addFormDataPart : " + key + " / " + formDatas.get(key));
            request.addFormDataPart(key, formDatas.get(key));
        }

        request.addFile(FILE_DATA, ApiUtil.MediaTypes.ZIP, zipFile, new CountingRequestBody.Listener() {
            @Override
            public void onRequestProgress(long byteWritten, long totalSize) {
                listener.onProgressUpload(byteWritten, totalSize);
            }
        });

        listener.onStart();

        String body = getPostJson().toString();
        // 201 Created is added to the codes the request treats as success, so such a reply reaches
        // onSuccess.
        request.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
        request.executePost(body);
        String s = "Envoi de l'archive : " + request.getFinalUrl() + "\nBody : " + body;
        Log_Dev.sauvegarde.i(ArchiveUploader.class, "sendFile", s);
    }


    protected HashMap<String, String> getFormDatas() {
        HashMap<String, String> formDatas = new HashMap<String, String>();
        formDatas.put(ID_TERMINAL, String.valueOf(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL)));
        formDatas.put("type", type);
        formDatas.put(APP_VERSION, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
        return formDatas;
    }


    protected abstract String getAPI();

    protected abstract JSONObject getPostJson();

    protected abstract void onUploadSuccess(JSONObject body);

    public static class ArchiveNFUploader extends ArchiveUploader<ArchivesNF> {
        @Override
        protected String getAPI() {
            return (archive.isForce() ? ApiUtil.APIs.NF_SAVES_FORCE : ApiUtil.APIs.NF_SAVES).toString();
        }

        @Override
        protected JSONObject getPostJson() {
            // The NF body carries only the terminal id, which getFormDatas also sends as a form
            // field.
            JSONObject requestResponse = new JSONObjectParcelable();
            try {
                requestResponse.put(ID_TERMINAL, String.valueOf(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return requestResponse;
        }

        @Override
        protected void onUploadSuccess(JSONObject body) {
            JetNF.tracer(NFEvenement.SAUVEGARDE);
        }
    }

    public static class SaveUploader extends ArchiveUploader<Sauvegardes> {
        private String signatureZip;

        @Override
        protected String getAPI() {
            // clients_rc saves go to the forced-save or license-centre endpoint depending on the
            // force flag. Any other destination goes to the LMB backup URL.
            if(archive.destination == Sauvegardes.Destination.clients_rc) {
                return (archive.isForce() ? ApiUtil.APIs.SAVES_FORCE : ApiUtil.APIs.SAVES_CENTRE_LICENCE).toString();
            }else{
                return ApiUtil.APIs.API_SAUVEGARDE_LMB.getURL();
            }
        }

        @Override
        protected JSONObject getPostJson() {
            JSONObject requestResponse = new JSONObjectParcelable();
            try {
                requestResponse.put(ID_TERMINAL, String.valueOf(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL)));
                requestResponse.put("type", type);
                if (archive.isForce()) {
                    requestResponse.put("nom_sauvegarde", archive.getNomForce());
                }
                // The date sent is the zip file's last-modified time formatted for requests, not
                // the archive's own date field.
                requestResponse.put(Sauvegardes.DATE, LMBDateFormatters.getFormatterForRequest().format(new Date(zipFile.lastModified())));
                requestResponse.put("content_type", archive.contentType.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return requestResponse;
        }

        @Override
        protected void onUploadSuccess(JSONObject body) {
            Log_Dev.sauvegarde.i(ArchiveUploader.class, "SaveUploader#onUpdaloadSuccess", "Succés de l'envoi de la sauvegarde");

            // This runs inside sendFile's success handler, so an exception thrown here skips
            // setOnSuccess and the listener gets ERROR_SET_STATUT_SUCCESS.
            new HistoriqueAction.SAVE_SENT(archive.contentType).trace();
            JetNF.tracer(NFEvenement.SAUVEGARDE);

            // When the server returns a body, the norm name and the signature computed in
            // getFormDatas are stored as a JSON string in the norme column of this save's row.
            // putOpt leaves the signature out when it is null.
            if (body != null) {
                JSONObject nf = new JSONObject();
                try {
                    nf.put(NORME, Legislation.getInstance().getNormeName());
                    nf.putOpt(SIGNATURE, signatureZip);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                QueryExecutor.rawQuery("UPDATE sauvegardes SET norme = " + DatabaseUtils.sqlEscapeString(nf.toString()) + " WHERE id_sauvegarde = " + archive.id);
            }
        }

        @Override
        protected HashMap<String, String> getFormDatas() {
            HashMap<String, String> formDatas = super.getFormDatas();
            // The signature is kept in a field because onUploadSuccess needs it after the response
            // arrives. A null signature leaves the form field out.
            this.signatureZip = SignatureUtils.signerContenu2(zipFile);
            if (this.signatureZip != null)
                formDatas.put(SIGNATURE, this.signatureZip);
            formDatas.put("content_type", archive.contentType.name());
            return formDatas;
        }
    }

}
