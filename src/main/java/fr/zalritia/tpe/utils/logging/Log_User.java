/*
 * Routes user-action log events to a pluggable ILog_User set by init; until then the default
 * implementation discards every event. Element names each logged control and the Ecran screen it
 * belongs to. Each Methode carries a formatter that turns an element plus optional parameters into
 * a readable message worded for that kind of action.
 */
package fr.zalritia.tpe.utils.logging;

import fr.zalritia.tpe.utils.Utils;

public class Log_User {

    /**
     * No-op default, so logging calls made before init do nothing and never hit a null instance.
     */
    private static ILog_User instance = new ILog_User() {
        @Override
        public void log(Element element, Methode methode, Object... optionalParams) {
        }
    };

    public static void init(ILog_User logInterface){
        instance = logInterface;
    }

    /**
     * Shortcut for log with Methode.CLIQUE.
     */
    public static void logClick(Element element, Object... optionalParams){
        instance.log(element, Methode.CLIQUE, optionalParams);
    }

    public static void log(Element element, Methode methode, Object... optionalParams){
        instance.log(element, methode, optionalParams);
    }

    /**
     * Writes "null" into null slots of the caller's own array, then returns a leading space plus
     * the params joined by " / ". So ["A", null] becomes " A / null", and no params give "".
     */
    private static String getDisplayableParams(Object[] optionalParams) {
        if(optionalParams == null || optionalParams.length == 0){
            return "";
        }
        for(int i = 0; i < optionalParams.length; i++){
            if(optionalParams[i] == null){
                optionalParams[i] = "null";
            }
        }
        return " "+Utils.StringUtils.join(" / ", optionalParams);
    }

    public interface ILog_User{
        void log(Element element, Methode methode, Object... optionalParams);
    }

    public enum Ecran{
        POPUP_TPE("Popup TPE"),
        CONFIG_TPE("Config TPE"),
        PERMISSION("Permission");

        private String name;

        Ecran(String name){
            this.name = name;
        }

        public String getName(){
            return name;
        }
    }

    public enum Element{
        CLICK_PERMISSION_GRANTED("Valider", Ecran.PERMISSION),
        CLICK_PERMISSION_DENIED("Annuler", Ecran.PERMISSION),
        INGENICOC3_VALIDATE_INPUT_C3("Popup Valider", Ecran.POPUP_TPE),
        INGENICOC3_VALIDATE_QUESTION_C3("Question Valider", Ecran.POPUP_TPE),
        INGENICOC3_VALIDATE_PINPAD_C3("PinPad Valider", Ecran.POPUP_TPE),
        INGENICOC3_VALIDATE_SIGNATURE_C3("Signature valider", Ecran.POPUP_TPE),
        CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED("Selection type", Ecran.CONFIG_TPE),
        CONFIG_TPE_CONFIG_INGENICOC3_CLICK_INIT_END("Fin initialisation", Ecran.CONFIG_TPE),
        CONFIG_TPE_CONFIG_INGENICOC3_SELECTED_TERMINALIP("IP Terminal", Ecran.CONFIG_TPE),
        CONFIG_TPE_CONFIG_INGENICOC3_VALIDATE_AXIS_INFOS("Axis info", Ecran.CONFIG_TPE),
        ;

        private String name;
        private Ecran ecran;

        Element(String name, Ecran ecran){
            this.name = name;
            this.ecran = ecran;
        }

        public String getName(){
            return name;
        }

        public Ecran getEcran(){
            return ecran;
        }

    }

    public enum Methode{
        /**
         * Each constant holds its own formatter instance, so a new method needs its own formatter
         * class.
         */
        CLIQUE(new GetMessageForMethodeClique()), LONG_CLIQUE(new GetMessageForMethodeLongClique()), TOGGLE(new GetMessageForMethodeToggle()), SAISIE(new GetMessageForMethodeSaisir());

        private GetMessageForMethode getMessageForMethodeSaisir;

        Methode(GetMessageForMethode getMessageForMethode){
            getMessageForMethodeSaisir = getMessageForMethode;
        }

        public String getMessage(Element element, Object[] params){
            return getMessageForMethodeSaisir.getMessage(element, params);
        }

    }

    private interface GetMessageForMethode{

        /**
         * Fallback message for an implementation that does not override it; all four formatters
         * here override it.
         */
        default public String getMessage(Element element, Object[] optionalParams) {
            return element.getName() + " " + getDisplayableParams(optionalParams);
        }
    }

    private static class GetMessageForMethodeClique implements GetMessageForMethode {

        @Override
        public String getMessage(Element element, Object[] optionalParams) {
            // For CLICK_PERMISSION_GRANTED with param "ok" this yields Tap sur "Valider ok".
            return "Tap sur \""+element.getName()+getDisplayableParams(optionalParams)+"\"";
        }
    }

    private static class GetMessageForMethodeLongClique implements GetMessageForMethode {

        @Override
        public String getMessage(Element element, Object[] optionalParams) {
            return "Long Tap sur \""+element.getName()+getDisplayableParams(optionalParams)+"\"";
        }
    }

    private static class GetMessageForMethodeSaisir implements GetMessageForMethode {
        @Override
        public String getMessage(Element element, Object[] optionalParams) {
            // The parameters, meaning the entered text, come first, followed by the field name.
            return "Saisie \""+getDisplayableParams(optionalParams)+"\" dans le champ \""+element.getName()+"\"";
        }
    }

    private static class GetMessageForMethodeToggle implements GetMessageForMethode {

        @Override
        public String getMessage(Element element, Object[] optionalParams) {
            String msg = "Clique sur le toggle \""+element.getName()+"\"";
            if( optionalParams != null && optionalParams.length > 0 ){
                // A Boolean first parameter is rendered as " passage à true" or " passage à
                // false". Any other parameters fall back to the generic list, so ["x"] appends "
                // x".
                if(optionalParams[0] instanceof Boolean){
                    msg += " passage \u00e0 "+(((Boolean) optionalParams[0]) ? "true" : "false");
                } else {
                    msg += getDisplayableParams(optionalParams);
                }
            }
            return msg;
        }
    }

}
