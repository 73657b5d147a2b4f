/*
 * Catalog of server endpoint paths, path prefixes and HTTP media types used when building
 * requests. Each APIs entry holds a relative path and a flag. getURL, which toString also uses,
 * returns the path unchanged, or for flagged entries adds /brirolin or /rovercash in front
 * depending on ApplicationTemplate.isGL() at call time. Both constructors set PrefixApi.WS, so
 * every entry reports that prefix. PrefixApi values print as their path fragments, and MediaTypes
 * wraps OkHttp MediaType values parsed once when the enum loads.
 */
package fr.zalritia.core.internet.api.utils;

import fr.zalritia.core.appTemplate.ApplicationTemplate;

import okhttp3.MediaType;

public class ApiUtil {

    /**
     * Several entries share a path: GMESSV2 and PUSHMESSV2, SAVES and SAVES_CENTRE_LICENCE,
     * GET_COUPONS and CREATE_COUPON, and the client and loyalty get and edit pairs. Only the
     * constant name tells them apart, so the caller must choose the HTTP method.
     */
    public enum APIs {
        LOGS("/logs_rc"), VERSIONS("/versions"),

        INITV2("/rovercash/esb2/init"),
        GMESSV2("/esb2/messages"),
        PUSHMESSV2("/esb2/messages"),
        ADD_MODULES("/Clients/AddModules"),
        RC_CLIENT_MAIL("/services/mail"),
        NF_SAVES("/nf/sauvegarde"),
        SAVES_LMB("/rovercash/sauvegardes"),
        SAVES_CENTRE_LICENCE("/Sauvegardes"),
        NF_SAVES_FORCE("/nf/sauvegarde/force"),
        SAVES("/Sauvegardes"),
        SAVES_FORCE("/Sauvegardes/force"),
        TERMINAUX("/Terminaux"),
        TERMINAL_CLOSE("/rovercash/terminal/close"),
        MATCH_CLIENT("/MatchClient"),
        API_CLIENTS("/Clients"),
        NF_KEY("/nf/key"),
        PARTENAIRE("/Clients/Partenaire"),
        MKP_CATEGS("/Marketplaces/Categories"),
        MKP_MODULES("/Marketplaces/Modules"),
        MKP_CONFIG("/Marketplaces/Modules/Config"),
        CHECK_LOGIN("/Account/Check"),
        PING("/Terminaux/Ping"),
        ROVERCASH_ARTICLE("/rovercash/article"),
        ROVERCASH_PANIER("/rovercash/paniers"),
        ROVERCASH_ARTICLE_PHOTO("/rovercash/article/image"),
        ROVERCASH_PIECE("/rovercash/piece"),
        ROVERCASH_PANIER_GET("/rovercash/paniers/search"),
        SEARCH_GL_CLIENT_RH("/brirolin/client/rh"),
        GET_COUPONS("/animationmarketing/coupon"),
        BURN_COUPON("/animationmarketing/coupon/burn"),

        ROVERCASH_VENTES("/rovercash/ventes"),
        GALERIES_LAFAYETTE_VENTE("/brirolin/vente"),
        GALERIES_LAFAYETTE_CLIENT("/brirolin/client"),
        ROVERCASH_COMMANDES("/rovercash/commandes"),
        CREATE_COUPON("/animationmarketing/coupon"),
        PADS("/airkitchen/pads"),
        CAISSE("/comptabilite/tiroircaisses"),
        /**
         * These hold only a single segment, and getURL adds nothing to them.
         */
        CAISSE_CONTENU("/contenu"),
        CAISSE_CONTROLE("/controle"),
        CAISSE_PRELEVEMENT("/prelevement"),
        CAISSE_APPORT("/apport"),
        /**
         * Only AVOIRS_CLIENT, BURN_AVOIR_CLIENT and SEARCH_ARTICLE pass true, so these three are
         * the only entries whose URL changes with isGL().
         */
        AVOIRS_CLIENT(true, "/avoirs"),
        BURN_AVOIR_CLIENT(true, "/burnAvoir"),
        API_SAUVEGARDE_LMB("/rovercash/sauvegarde"),
        API_COMMANDES("/rovercash/document/commande_client"),
        UPDATE_LISTE("/rovercash/updateAmListe"),
        UPDATE_COMPTEUR("/rovercash/updateAmCompteur"),
        ANIMATION_MARKETING("/animationmarketing"),
        BURN("/burn"),

        SEARCH_ARTICLE(true, "/articles/search"),
        SEARCH_CLIENT("/rovercash/clients/search"),
        SEARCH_CLIENTS_TIERCE("/externe/clients/search"),
        /**
         * The trailing slash is kept, because getURL neither adds nor strips slashes.
         */
        GET_CLIENT_TIERCE("/externe/clients/"),
        CREATION_CLIENT_TIERCE("/externe/clients"),
        EDITION_CLIENT_TIERCE("/externe/clients/"),
        GET_FIDELITE_TIERCE("/externe/fidelite/compte/"),
        GESTION_FIDELITE_TIERCE("/externe/fidelite/compte/"),
        CREATION_FIDELITE_TIERCE("/externe/fidelite/compte/creation"),
        EARN_FIDELITE_TIERCE("/vente"),
        BURN_FIDELITE_TIERCE("/coupon/burn"),
        CONTACT("/contact"),
        REGLEMENT_TICKET5("/rovercash/reglement/controle_numero"),
        /**
         * Paths are used exactly as written, case included, and no prefix is added here.
         */
        AGENDA("/Rovercash/Agenda/Event"),

        STATS_AFFLUENCE("/stats/page");

        /**
         * These are compile-time constants, so getURL can read them from inside the enum.
         */
        static final String GLprefix = "/brirolin";
        static final String RCprefix = "/rovercash";

        private String nomApi;
        private boolean glSwitch;
        /**
         * Both constructors set this to WS, and nothing changes it afterwards.
         */
        private PrefixApi prefix;
        APIs(boolean switchGl, String apiName){
            this.glSwitch = switchGl;
            this.nomApi = apiName;
            this.prefix = PrefixApi.WS;
        }

        /**
         * Delegates with the flag false, so getURL returns nomApi as is.
         */
        APIs(String nomApi){
            this(false,nomApi);
        }

        /**
         * Returns the resolved URL, so string concatenation with an entry gives its current path,
         * including any prefix.
         */
        public String toString(){
            return getURL();
        }

        /**
         * Only glSwitch entries get a prefix, chosen at each call by ApplicationTemplate.isGL().
         * For example, SEARCH_ARTICLE gives "/brirolin/articles/search" or
         * "/rovercash/articles/search"; other entries return nomApi unchanged.
         */
        public String getURL(){
            return glSwitch ?
                    (ApplicationTemplate.isGL() ?
                            GLprefix
                            :
                            RCprefix) + nomApi
                    :
                    nomApi;
        }

        public PrefixApi getPrefix(){
            return prefix;
        }
    }

    /**
     * Each value prints as its fragment through toString.
     */
    public enum PrefixApi {
        EMPTY(""),
        WS("/ws"),
        API_PHP("/api.php"),
        API("/api"),
        PRESTA("/modules/rovercash/api.php"),
        LYF_PAY("/acceptance/api")
        ;

        private String nomApi;
        PrefixApi(String nomApi){
            this.nomApi = nomApi;
        }

        public String toString(){
            return nomApi;
        }
    }

    public enum MediaTypes {
        JSON(MediaType.parse("application/json")),
        /**
         * Differs from JSON only by the charset parameter.
         */
        JSON_UTF8(MediaType.parse("application/json; charset=utf-8")),
        TEXT(MediaType.parse("text/plain; charset=utf-8")),
        ZIP(MediaType.parse("application/zip"))
        ;


        /**
         * The field is package-private, so classes in this package can read it directly as well as
         * through getMediaType.
         */
        MediaType mediaType;
        MediaTypes(MediaType mediaType){
            this.mediaType = mediaType;
        }

        public MediaType getMediaType(){
            return mediaType;
        }

    }
}
