package fr.zalritia.core.GL.SSO;

import android.app.Activity;
import android.content.Context;

import com.auth0.android.jwt.JWT;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.LMBVendeurLogin;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServiceSSO {

    private static ServiceSSO SERVICE;
    protected Runnable onVendeurDisconnect;

    private ServiceSSO(){}

    public static ServiceSSO getService(){
        if (SERVICE == null) {
            if (DatabaseMaster.getInstance().isActiveDatabaseNull()) {
                Log_Dev.sso.e(ServiceSSO.class, "getService", "Get du service SSO trop tot");
                return new ServiceSSO.DummySSO();
            }
            SERVICE = ApplicationTemplate.isGL() && ConfigAPK.useSSO() ? new GL_SSO() : new DummySSO();
            Log_Dev.sso.i(ServiceSSO.class, "getService", "Nouvelle instance du SSO: " + SERVICE.getClass().getSimpleName());
        }
        return SERVICE;
    }

    public boolean isActif(){return false;}
    public abstract void initService(Context context);
    public abstract void updateUnlogListener(Runnable onVendeurDisconnect);
    public abstract void login(Activity activity, ConnectVendeurListener listener);
    public abstract void identifyByNFC(String nfcID, GetResponse<LMBVendeur> listener);
    public abstract void goToLogin(VendeurLoginListener listener);
    public abstract void logout(Runnable done);
    public abstract void checkVendeur(GetResponse<Boolean> getResponse);
    public abstract void logSuperviseur(GetResponse<LMBVendeur> listener);

    public interface ConnectVendeurListener extends VendeurLoginListener{
        /** Indique qu'un connexion vendeur est à lancer:
         * Sur GL: si le service SSO est dispo
         * @param sso le résultat. (ConfigAPK.useSSO() si GL)*/
        void logWithSSO(boolean sso);
    }

    public interface VendeurLoginListener{
        void onSSOError();
        void onVendeurConnected(LMBVendeur vendeur);
        void onNoConnexion();
        void onVendeurNoFound();
    }

    private static class DummySSO extends ServiceSSO {

        @Override
        public void initService(Context context) {

        }

        @Override
        public void updateUnlogListener(Runnable onVendeurDisconnect) {
        }

        @Override
        public void login(Activity activity, ConnectVendeurListener listener) {
            listener.logWithSSO(false);
        }

        @Override
        public void identifyByNFC(String nfcID, GetResponse<LMBVendeur> listener) {

        }

        @Override
        public void goToLogin(VendeurLoginListener listener) {

        }

        @Override
        public void logout(Runnable done) {
            done.run();
        }

        @Override
        public void checkVendeur(GetResponse<Boolean>  getResponse) {
            boolean response = VendeurHolder.getInstance().isConnected() || CommonsCore.isTabMode();
            getResponse.onResponse(response);
        }

        @Override
        public void logSuperviseur(GetResponse<LMBVendeur> listener) {

        }
    }
    private static class GL_SSO extends ServiceSSO{

        private GL_SSO_Bridge bridge;
        private boolean SSOAvailable = true;
        private boolean serviceConnected = false;
        private boolean initLauched = false;
        private boolean modeDegrade = false; //si vrai, le SSO ne renverra jamais null après un user already connected
        @Override
        public void initService(Context context){
            //todo_V3 ce service à besoin de ce context il faut y réfléchir
            initLauched = true;
            bridge = new GL_SSO_Bridge();
            bridge.instanciate(context);
            Log_Dev.sso.i(GL_SSO.class, "initService", "init du service sso: début");
            Log_Kpi log = new Log_Kpi(Log_Kpi.KpiMetrics.SSO, "initService");
            bridge.setOnUserServiceListener(new Runnable() {
                @Override
                public void run() {
                    log.end();
                    Log_Dev.sso.i(GL_SSO.class, "initService", "Connexion au service OK");
                    // The service is now available
                    serviceConnected = true;
                }
            });

            bridge.setOnSignOutServiceListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log_Dev.sso.i(ServiceSSO.class, "initService", "Le vendeur a été déloggué");
                        if(onVendeurDisconnect != null){
                            onVendeurDisconnect.run();
                        }
                    }catch (Exception e) {
                        Log_Dev.sso.e(GL_SSO.class, "initService", e);
                    }
                }
            });

            try {
                bridge.start();
            }catch (Exception e) {
                log.end();
                Log_Dev.sso.e(ServiceSSO.class, "initService", "Application du SSO non disponible", false);
                SSOAvailable = false;
                ServiceSSO.SERVICE = new DummySSO();
            }
        }

        @Override
        public boolean isActif() {
            //Si mode dégradé (problème d'appel du SSO): on laisse un user déjà connecté se connecter sans SSO (comme si le SSO n'était pas actif)
            return SSOAvailable && !modeDegrade;
        }

        /**
         * Met à jour le listener au changement vendeur. Ainsi, si un vendeur se déco, on est logué en auto
         * sur ce nouveau listener.
         * @param onVendeurDisconnect
         */
        @Override
        public void updateUnlogListener(Runnable onVendeurDisconnect){
            this.onVendeurDisconnect = onVendeurDisconnect;
        }

        /**
         * Fait une demande de connection au service SSO (si actif).
         * Une fois connecté, télécharge le JWT (permet de dire si le service est HS)
         * Si pas de user connecté, demande un login auprès du SSO.
         * Sinon log le vendeur avec le user connecté
         * @param activity
         * @param listener
         */
        @Override
        public void login(Activity activity, ConnectVendeurListener listener){
            if(!initLauched){
                //cf gérer proprement (regarder le TODO du initService)
                initService(activity.getApplicationContext());
            }
            if(!SSOAvailable){
                Log_Dev.sso.i(ServiceSSO.class, "login", "Le service SSO n'est pas dispo: on lance une identification classique");
                listener.logWithSSO(false);
                return;
            }

            //todo_V3 revoir si y a possibilité d'etre "sans connexion dispo" et renvoyer onDemandLogin au lieu de SSOError
            listener.logWithSSO(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    while (!serviceConnected && (System.currentTimeMillis() - start) < 5000) {}
                    if(serviceConnected){
                        GL_SSO.this.getVendeur(new GetResponse<LMBVendeur>() {
                            @Override
                            public void onResponse(LMBVendeur vendeur) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(vendeur != null) {
                                            //OK, vendeur trouvé
                                            Log_Dev.sso.i(GL_SSO.class, "login#getAccessToken#onSuccess", "On log le vendeur");
                                            listener.onVendeurConnected(vendeur);
                                            return;
                                        }

                                        Log_Dev.sso.i(GL_SSO.class, "login#getAccessToken#onSuccess", "On redirige vers le login");
                                        GL_SSO.this.goToLogin(listener);
                                    }
                                });
                            }
                        });
                    }else{
                        ServiceSSO.SERVICE = new DummySSO();
                        Log_Dev.sso.e(GL_SSO.class, "login", "Service not connected");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSSOError();
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void identifyByNFC(String nfcID, GetResponse<LMBVendeur> listener) {
            //Demande d'identification via MiFare
            bridge.identificationMiFare(nfcID, new SSO_interfaces.SsoListener<String>() {
                @Override
                public void onError(Throwable t) {
                    Log_Dev.sso.e(GL_SSO.class, "identifyByNFC", t.getMessage(), false);
                    listener.onResponse(null);
                }

                @Override
                public void onSuccess(String jwtToken) {
                    LMBVendeur vendeur = getVendeurFromJWT(jwtToken);
                    //todo TEST ici si le vendeur dispose d'une licence
                    listener.onResponse(vendeur);
                }
            });
        }

        /**
         * Fait une demande de login auprès du SSO.
         * Si on a reçu un token => on l'extrait et on test la session en base
         * Si vendeur existant =>retourne le vendeur => connexion OK.
         * @param onVendeurLoaded
         */
        @Override
        public void goToLogin(VendeurLoginListener onVendeurLoaded) {
            Log_Dev.sso.i(GL_SSO.class, "goToLogin["+ onVendeurLoaded.hashCode() +"]");
            bridge.signIn(new SSO_interfaces.SsoListener<String>() {
                @Override
                public void onError(Throwable throwable) {
                    Log_Dev.sso.e(GL_SSO.class, "goToLogin#onError", throwable.getMessage(), false);
                    Log_Dev.sso.w(GL_SSO.class, "goToLogin#onError", "On passe en mode dégradé");
                    modeDegrade = true;
                    onVendeurLoaded.onSSOError();
                }

                @Override
                public void onSuccess(String token) {
                    Log_Dev.sso.i(GL_SSO.class, "goToLogin#onSuccess["+ onVendeurLoaded.hashCode() +"]", "Identifier le client: " + (token != null));

                    if(modeDegrade) {
                        modeDegrade = false;
                        Log_Dev.sso.i(GL_SSO.class, "goToLogin#onSuccess["+ onVendeurLoaded.hashCode() +"]", "On désactive le mode dégradé");
                    }

                    if(token != null) {
                        //L'utilisateur a suivi tout le parcours de connexion à la fédération
                        loadVendeurFrom(onVendeurLoaded, token);
                    }else{
                        onVendeurLoaded.onNoConnexion();
                    }
                }
            });
        }

        @Override
        public void logout(Runnable done) {
            Log_Kpi log = new Log_Kpi(Log_Kpi.KpiMetrics.SSO, "logout");
            Log_Dev.sso.i(GL_SSO.class, "logout");
            //trigger signOut
            bridge.signOut(new SSO_interfaces.SsoListener<String>() {
                @Override
                public void onError(Throwable throwable) {
                    log.end();
                    Log_Dev.sso.e(GL_SSO.class, "logout", "onError: " + throwable);
                    done.run();
                }

                @Override
                public void onSuccess(String token) {
                    log.end();
                    Log_Dev.sso.i(GL_SSO.class, "logout", "onSuccess : " + token);
                    done.run();
                }
            });
        }

        @Override
        public void checkVendeur(GetResponse<Boolean> getResponse) {
            Log_Dev.sso.i(GL_SSO.class, "checkVendeur[" + getResponse.hashCode() + "]");
            getVendeur(new GetResponse<LMBVendeur>() {
                @Override
                public void onResponse(LMBVendeur vendeur) {
                    final boolean valide = vendeur != null && vendeur.getKeyValue() == VendeurHolder.getCurrentId();
                    /*    eg: je check si vendeur valide pour un lancer vente
                                1er cas: vendeur not connected
                                    => aucun vendeur
                                    => vendeur d'un autre poste qui n'est pas connecté en raw=>
                                       ne serait pas dans les droits d'etre connecté sur CE poste
                                        donc n'est pas vendeur valide
                                2eme cas: vendeur connected
                                    => vendeur connecté
                                    => vendeur d'un autre poste qui n'est pas connecté en raw =>
                                        ne serait pas dans les droits d'etre connecté sur CE poste
                                        donc n'est pas vendeur valide*/
                    getResponse.onResponse(valide);
                }
            });
        }

        private void getVendeur(GetResponse<LMBVendeur> listener){
            Log_Kpi log = new Log_Kpi(Log_Kpi.KpiMetrics.SSO, "getVendeur");
            Log_Dev.sso.i(GL_SSO.class, "getVendeur["+listener.hashCode()+"]", "getAccessTokenAndRefresh");
            Timer timer = new Timer();
            final AtomicBoolean answered = new AtomicBoolean(false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if(!answered.compareAndSet(false, true)) return;
                    log.end();
                    Log_Dev.sso.w(this.getClass(), "getVendeur["+listener.hashCode()+"]", "Time out");
                    if(modeDegrade && VendeurHolder.getInstance().isConnected()){
                        Log_Dev.sso.i(ServiceSSO.class, "getVendeur["+listener.hashCode()+"]", "Time out: Mode dégradé actif: on renvoit le vendeur courant");
                        //Le service est en mode dégradé + vendeur connecté ? => On ne force pas la reconnection
                        listener.onResponse(VendeurHolder.getCurrentVendeur());
                    }else{
                        listener.onResponse(null);
                    }
                }
            }, 700); //délai maximal d'attente du token (700 ms)
            bridge.getAccessTokenAndRefresh(new SSO_interfaces.SsoListener<String>() {
                @Override
                public void onError(Throwable t) {
                    timer.cancel();
                    if(!answered.compareAndSet(false, true)) return;
                    log.end();
                    if(modeDegrade && VendeurHolder.getInstance().isConnected()){
                        Log_Dev.sso.i(ServiceSSO.class, "getVendeur#getAccessTokenAndRefresh#onError["+listener.hashCode()+"]", "Mode dégradé actif: on renvoit le vendeur courant");
                        //Le service est en mode dégradé + vendeur connecté ? => On ne force pas la reconnection
                        listener.onResponse(VendeurHolder.getCurrentVendeur());
                    }else{
                        //SSO actif: si erreur, on déco
                        Log_Dev.sso.i(GL_SSO.class, "getVendeur#getAccessTokenAndRefresh#onError["+listener.hashCode()+"]", "Exception : "+t.getMessage());
                        listener.onResponse(null);
                    }
                }

                @Override
                public void onSuccess(String jwtToken) {
                    timer.cancel();
                    if(!answered.compareAndSet(false, true)) return;
                    log.end();
                    Log_Dev.sso.i(GL_SSO.class, "getVendeur#getAccessTokenAndRefresh#onSuccess["+listener.hashCode()+"]", String.valueOf(jwtToken != null));
                    listener.onResponse(getVendeurFromJWT(jwtToken));
                }
            });
        }

        public void logSuperviseur(GetResponse<LMBVendeur> listener){
            Log_Dev.sso.i(GL_SSO.class, "logSuperviseur");
            bridge.elevatedSignIn(new SSO_interfaces.SsoListener<String>() {
                @Override
                public void onError(Throwable throwable) {
                    Log_Dev.sso.e(GL_SSO.class, "logSuperviseur", throwable.getMessage(), false);
                    listener.onResponse(null);

                }

                @Override
                public void onSuccess(String token) {
                    Log_Dev.sso.i(GL_SSO.class, "logSuperviseur", "onSuccess : "+(token!=null));
                    if(token != null) {
                        LMBVendeur vendeur = getVendeurFromJWT(token);
                        //todo TEST ici si le vendeur dispose d'une licence
                        listener.onResponse(vendeur);
                    }else{
                        listener.onResponse(null);
                    }
                }
            });
        }

        /**
         * Tente de charger le vendeur à partir d'un JWT.
         * Si vendeur ok => connexion
         * Sinon => fail co (vendeur pas possible à charger en base)
         * @param onVendeurLoaded listener informé du résultat de l'opération
         * @param token le JWT possédant les informations vendeur
         */
        private void loadVendeurFrom(VendeurLoginListener onVendeurLoaded, String token) {
            final LMBVendeur vendeur = getVendeurFromJWT(token);
            if (vendeur != null) {
                Log_Dev.sso.i(GL_SSO.class, "loadVendeurFrom["+ onVendeurLoaded.hashCode() +"]", "Vendeur found " + vendeur.getLogin());
                onVendeurLoaded.onVendeurConnected(vendeur);
            } else {
                Log_Dev.sso.i(GL_SSO.class, "loadVendeurFrom["+ onVendeurLoaded.hashCode() +"]", "Vendeur not found");
                onVendeurLoaded.onVendeurNoFound();
            }
        }

        /**
         * Récupère le LMBVendeur correspondant à ce jwt token
         * @param jwtToken le jeton JWT
         * @return soit un LMBVendeur soit null si aucun vendeur trouvé ou si le jeton est illisible
         */
        private static LMBVendeur getVendeurFromJWT(String jwtToken) {

            JWT jwt;
            try {
                jwt = new JWT(jwtToken);
            } catch (Exception e) {
                Log_Dev.sso.e(GL_SSO.class, "getVendeurFromJWT", e);
                return null;
            }
            String refVendeur = jwt.getClaim("employeeID").asString();
            Log_Dev.sso.i(GL_SSO.class, "getVendeurFromJWT", "Ref vendeur = " + refVendeur);
            LMBVendeur vendeur = (LMBVendeur) UIFront.getById(LMBVendeur.class, LMBVendeurLogin.getVendeurID(LMBVendeurLogin.RefType.piste_gl, refVendeur));
            if(vendeur == null){
                Log_Dev.sso.e(GL_SSO.class, "getVendeurFromJWT", "Aucun vendeur trouvé pour la refInterne" + refVendeur, false);
            }
            return vendeur;
        }
    }
}
