/*
 * Builds the input fields for an article's characteristics and shows them in two layouts, then
 * reads the entered values back as document-line characteristics. The fields form three lists:
 * variant (declinaison) spinners, the article's own customisable characteristics, and global
 * customisation characteristics. initFieldsList rebuilds all three, and generateFields must run
 * first because every other public method iterates these lists. Values can be pre-filled from
 * existing document lines or from selected model characteristics. getLinesCaracs validates the
 * fields, marks the faulty ones, and returns the list filled by the shared fieldValidated
 * callbacks. When variant spinners narrow the choice to exactly one child article, that article
 * replaces the current one and its characteristic fields are rebuilt in place.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.HasWarning;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articlesDeclinaisons.ArticleDeclinaison;
import fr.zalritia.core.model.articlesDeclinaisons.DeclinaisonUtils;
import fr.zalritia.core.model.articlesDeclinaisons.LMBDeclinaisonGroupe;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.process.effetArticle.effects.EffetArticleCheck;
import fr.zalritia.core.process.effetArticle.effects.SaisieNGP;
import fr.zalritia.core.process.effetArticle.effects.SaisieOption;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Génère tous les champs de caracs d'un article, gère également l'ensembles des champs de déclinaisons
 * des articles enfants, et traite la réplique des champs de personnalisations globales.
 */
public class ArticleCaracsFieldsManager {

    /**
     * Thrown by getLinesCaracs when SaisieOption or SaisieNGP reports at least one required
     * characteristic as missing, before any field-level check runs.
     */
    public static class FieldEmptyException extends Exception {
        public FieldEmptyException(){
            super("Champs de saisie non rempli pour la carac");
        }
    }
    /**
     * Thrown by getLinesCaracs when at least one field's own check() fails, unless the caller
     * asked to ignore check failures.
     */
    public static class CaracCheckException extends Exception {
        public CaracCheckException(){
            super("Quantité minimale char/nombre non atteinte");
        }
    }

    /**
     * Receives variant search results (onFound) and each characteristic value picked or typed by
     * the user (onCaracSelected).
     */
    public interface ArticlesCaracsListener {
        void onFound(List<LMBArticle> res);
        void onCaracSelected(ModelArticleCarac articleCarac);
    }

    /**
     * Reset at the start of each getLinesCaracs call; the onValidate callbacks of fieldValidated
     * are the only code that appends to it.
     */
    private List<DocLineCarac> linesCaracs;
    private final LinearLayout container, containerPersonnalisationGlobale;
    private final LinearLayout.LayoutParams linesParams;
    private final LINE_STYLE lineStyle;
    private final Activity activity;
    InputGenerator.STYLE style;
    /**
     * These three lists stay null until initFieldsList runs, so generateFields must be called
     * before any method that reads them.
     */
    private List<CaracAndField> declinaisonFields;
    private List<CaracAndField> caracsFields;
    private List<CaracAndField> personnalisationGlobalesFields;
    private LMBArticle article;
    private final boolean isEdition;
    private final ArticlesCaracsListener declinFound;

    public ArticleCaracsFieldsManager(Activity activity, LMBArticle article,
                                      LinearLayout container, LinearLayout containerPersonnalisationGlobale, LinearLayout.LayoutParams linesParams,
                                      LINE_STYLE lineStyle, InputGenerator.STYLE style, boolean isEdition, ArticlesCaracsListener declinFound) {
        this.activity = activity;
        this.article = article;
        this.container = container;
        this.containerPersonnalisationGlobale = containerPersonnalisationGlobale;
        this.linesParams = linesParams;
        this.lineStyle = lineStyle;
        this.style = style;
        this.isEdition = isEdition;
        this.declinFound = declinFound;
    }

    /**
     * Calls the two-argument form with resetField set to true, so the main container is emptied
     * before the fields are added.
     */
    public void generateFields(Activity activity){
        generateFields(activity, true);
    }

    /**
     * Rebuilds the field lists and their views. Variant spinners are added before regular
     * characteristic fields, so the spinners appear first in the container.
     */
    public void generateFields(Activity activity, boolean resetField){
        // Only the main container is cleared; in containerPersonnalisationGlobale only the views
        // of the previous global fields are removed, other views are kept.
        if(resetField) container.removeAllViews();
        // The old global fields must be detached here because initFieldsList is about to replace
        // the list that holds them.
        if(personnalisationGlobalesFields != null && containerPersonnalisationGlobale != null){
            for(CaracAndField field : personnalisationGlobalesFields){
                if(field.fillFieldLine.getFieldView() != null){
                    containerPersonnalisationGlobale.removeView(field.fillFieldLine.getFieldView());
                }
            }
        }
        initFieldsList();
        for (CaracAndField field : declinaisonFields) {
            container.addView(field.fillFieldLine.generateView(activity.getLayoutInflater(), container, linesParams));
        }
        for (CaracAndField field : caracsFields) {
            container.addView(field.fillFieldLine.generateView(activity.getLayoutInflater(), container, linesParams));
        }
        // Global fields are still built when containerPersonnalisationGlobale is null; they just
        // get no view and stay invisible.
        if(!personnalisationGlobalesFields.isEmpty() && containerPersonnalisationGlobale != null){
            containerPersonnalisationGlobale.setVisibility(View.VISIBLE);
            // With no regular characteristic fields, the separator view inside the global
            // container is hidden so no empty section is shown.
            if(caracsFields.isEmpty()){
                View view = containerPersonnalisationGlobale.findViewById(R.id.popup_carac_personnalisation_globale_div);
                if(view != null){
                    view.setVisibility(View.GONE);
                }
            }
            for(CaracAndField field : personnalisationGlobalesFields){
                containerPersonnalisationGlobale.addView(field.fillFieldLine.generateView(activity.getLayoutInflater(), containerPersonnalisationGlobale, linesParams));
            }
        }
    }

    /**
     * Pre-fills fields from existing document lines. Variant and regular fields are filled only in
     * edit mode or when the matching configuration flag is on, while global fields are always
     * filled. When several lines share a characteristic key, the last one processed wins.
     */
    public void initWithDocLineCarac(List<DocLineCarac> docLineCaracs){
        if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AJOUT_ARTICLE_REPRENDRE_DECLINAISONS) || isEdition){
            for (CaracAndField field : declinaisonFields) {
                // Variant spinners are filled only when still blank, so a value the user already
                // picked is kept.
                if(field.fillFieldLine.getValue() == null || StringUtils.isBlank(field.fillFieldLine.getValue().toString())){
                    for(DocLineCarac docLineCarac : docLineCaracs){
                        if(docLineCarac.getCarac().getKeyValue() == field.carac.getKeyValue()){
                            field.fillFieldLine.setValue(docLineCarac.getValuesStr());
                        }
                    }
                }
            }
        }
        if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AJOUT_ARTICLE_REPRENDRE_PERSONNALISATION) || isEdition){
            for (CaracAndField field : caracsFields) {
                for(DocLineCarac docLineCarac : docLineCaracs){
                    if(docLineCarac.getCarac().getKeyValue() == field.carac.getKeyValue()){
                        // Multiple-choice fields first try the list of values; if setValue throws,
                        // the failure is logged and the joined string form is used instead.
                        if(field.carac.getTypeCarac().equals(LMBCaracteristique.Type.CHOIX_MULTIPLE)){
                            try{
                                field.fillFieldLine.setValue(docLineCarac.getValues());
                            }catch(Exception e){
                                Log_Dev.vente.w(ArticleCaracsFieldsManager.class, "notifyOnCaracSelected", "Problème lors de la selection de la carac "+field.carac.getLib()+" avec pour valeures "+docLineCarac.getValuesStr()+" : " + e.getMessage());
                                field.fillFieldLine.setValue(docLineCarac.getValuesStr());
                            }
                        }else {
                            field.fillFieldLine.setValue(docLineCarac.getValuesStr());
                        }
                    }
                }
            }
        }
        // Global fields ignore both configuration flags and the edition mode.
        for (CaracAndField field : personnalisationGlobalesFields) {
            for(DocLineCarac line : docLineCaracs){
                if(line.getCarac().getKeyValue() == field.carac.getKeyValue()){
                    if(field.carac.getTypeCarac().equals(LMBCaracteristique.Type.CHOIX_MULTIPLE)){
                        try{
                            field.fillFieldLine.setValue(line.getValues());
                        }catch(Exception e){
                            Log_Dev.vente.w(ArticleCaracsFieldsManager.class, "notifyOnCaracSelected", "Problème lors de la selection de la carac "+field.carac.getLib()+" avec pour valeures "+line.getValuesStr()+" : " + e.getMessage());
                            field.fillFieldLine.setValue(line.getValuesStr());
                        }
                    }else {
                        field.fillFieldLine.setValue(line.getValuesStr());
                    }
                }
            }
        }
    }

    /**
     * Fills fields from the characteristics of a selected model, using the same rules as
     * initWithDocLineCarac but with no configuration or edition condition. Variant fields that
     * already hold a value are left unchanged.
     */
    public void notifyOnCaracSelected(List<ModelArticleCarac> caracs){
        for (CaracAndField field : declinaisonFields) {
            if(field.fillFieldLine.getValue() == null || StringUtils.isBlank(field.fillFieldLine.getValue().toString())){
                for(ModelArticleCarac carac : caracs){
                    if(carac.getCarac().getKeyValue() == field.carac.getKeyValue()){
                        field.fillFieldLine.setValue(carac.getValue());
                    }
                }
            }
        }
        // Regular fields are always overwritten by a matching model characteristic, even when they
        // already hold a value.
        for (CaracAndField field : caracsFields) {
            for(ModelArticleCarac carac : caracs){
                if(carac.getCarac().getKeyValue() == field.carac.getKeyValue()){
                    if(field.carac.getTypeCarac().equals(LMBCaracteristique.Type.CHOIX_MULTIPLE)){
                        try{
                            field.fillFieldLine.setValue(carac.getValues());
                        }catch(Exception e){
                            Log_Dev.vente.w(ArticleCaracsFieldsManager.class, "notifyOnCaracSelected", "Problème lors de la selection de la carac "+field.carac.getLib()+" avec pour valeures "+carac.getValue()+" : " + e.getMessage());
                            field.fillFieldLine.setValue(carac.getValue());
                        }
                    }else {
                        field.fillFieldLine.setValue(carac.getValue());
                    }
                }
            }
        }
        for (CaracAndField field : personnalisationGlobalesFields) {
            for(ModelArticleCarac line : caracs){
                if(line.getCarac().getKeyValue() == field.carac.getKeyValue()){
                    if(field.carac.getTypeCarac().equals(LMBCaracteristique.Type.CHOIX_MULTIPLE)){
                        try{
                            field.fillFieldLine.setValue(line.getValues());
                        }catch(Exception e){
                            Log_Dev.vente.w(ArticleCaracsFieldsManager.class, "notifyOnCaracSelected", "Problème lors de la selection de la carac "+field.carac.getLib()+" avec pour valeures "+line.getValue()+" : " + e.getMessage());
                            field.fillFieldLine.setValue(line.getValue());
                        }
                    }else {
                        field.fillFieldLine.setValue(line.getValue());
                    }
                }
            }
        }
    }

    /**
     * Gathers current field values keyed by characteristic, as input for the SaisieOption and
     * SaisieNGP checks. Variant spinners are not included.
     */
    public Map<LMBCaracteristique, Object> getMapCaracs(){
        Map<LMBCaracteristique, Object> caracs = new HashMap<>();
        for (CaracAndField field : caracsFields) {
            // String.valueOf turns a null value into the text "null" for regular fields.
            caracs.put(field.carac, String.valueOf(field.fillFieldLine.getValue()));
        }
        for (CaracAndField field : personnalisationGlobalesFields) {
            Object value = field.fillFieldLine.getValue();
            // For global fields, a null value becomes an empty string instead.
            caracs.put(field.carac, value != null ? String.valueOf(field.fillFieldLine.getValue()) : "");
        }
        return caracs;
    }

    public List<DocLineCarac> getLinesCaracs(LMBDocLineStandard lineStandard) throws FieldEmptyException, CaracCheckException {
        return getLinesCaracs(lineStandard, false);
    }

    /**
     * Validation runs in two stages. The missing-characteristic checks come first and throw
     * FieldEmptyException, then each field's own check() runs and may throw CaracCheckException.
     * Fields are saved only after both stages pass, or after the second fails with
     * ignoreCaracCheckException true. The unboxed flag is read only when some field check fails.
     */
    public List<DocLineCarac> getLinesCaracs(LMBDocLineStandard lineStandard, Boolean ignoreCaracCheckException) throws FieldEmptyException, CaracCheckException {
        // Starts a fresh list so the onValidate callbacks fired during this call do not add to
        // results from an earlier call.
        linesCaracs = new ArrayList<>();
        Map<LMBCaracteristique, Object> caracs = getMapCaracs();

        // Working copy of regular and global fields. The warning loop below removes entries from
        // it, and caracsFields is not touched.
        List<CaracAndField> fields = new ArrayList<>();
        fields.addAll(caracsFields);
        fields.addAll(personnalisationGlobalesFields);

        List<LMBCaracteristique> missingCaracs = new ArrayList<>();
        missingCaracs.addAll(SaisieOption.check(activity, article.getKeyValue(), caracs));
        // With a document line, the NGP check runs against that line; otherwise it runs against
        // the current article, which onFoundDecli may have replaced.
        if(lineStandard != null){
            missingCaracs.addAll(SaisieNGP.check(activity, caracs, lineStandard));
        }else{
            missingCaracs.addAll(SaisieNGP.check(activity, caracs, article));
        }

        // For each missing characteristic, the matching field gets its warning and is removed from
        // the working list, while every other remaining field has its warning cleared. Removal
        // stops a later pass from clearing it again. Example: missing A then B; pass A warns A and
        // clears B, pass B warns B, so A and B both end up warned.
        if(!missingCaracs.isEmpty()){
            for (LMBCaracteristique carac : missingCaracs) {
                Iterator<CaracAndField> iterator = fields.iterator();
                while (iterator.hasNext()) {
                    CaracAndField field = iterator.next();
                    boolean wrong = field.carac.getKeyValue() == carac.getKeyValue();
                    // Fields that do not implement HasWarning are never warned or removed from the
                    // list.
                    if (field.fillFieldLine instanceof HasWarning) {
                        if(wrong){
                            iterator.remove();
                        }
                        ((HasWarning) field.fillFieldLine).activeWarning(wrong);
                    }
                }
            }
            throw new FieldEmptyException();
        }
        // The loop does not stop at the first failure, so every invalid field gets its warning.
        // Fields that pass keep whatever warning state they had before.
        boolean allCaracsValid = true;
        for (CaracAndField field : fields) {
            if(!field.fillFieldLine.check()){
                if (field.fillFieldLine instanceof HasWarning) {
                    ((HasWarning) field.fillFieldLine).activeWarning(true);
                }
                allCaracsValid = false;
            }
        }
        if(!allCaracsValid && !ignoreCaracCheckException){
            throw new CaracCheckException();
        }

        //Enregistrement des caracs si aucun fail au niveau des field.check()
        for (CaracAndField field : caracsFields) {
            // Only regular and global fields are saved; the variant spinners' save is empty
            // anyway.
            field.fillFieldLine.save();
        }
        for (CaracAndField field : personnalisationGlobalesFields) {
            field.fillFieldLine.save();
        }
        return linesCaracs;
    }

    /**
     * Same as the two-argument form with no document line, so the NGP check runs against the
     * article.
     */
    public List<DocLineCarac> getLinesCaracs() throws FieldEmptyException, CaracCheckException {
        return getLinesCaracs(false);
    }
    public List<DocLineCarac> getLinesCaracs(Boolean ignoreCheckException) throws FieldEmptyException, CaracCheckException {
        return getLinesCaracs(null, ignoreCheckException);
    }

    /**
     * Rebuilds all three lists from the current article. A global characteristic that is also one
     * of the article's own customisable characteristics is skipped, so each characteristic is
     * shown only once.
     */
    private void initFieldsList(){
        caracsFields = new ArrayList<>();
        declinaisonFields = new ArrayList<>();
        personnalisationGlobalesFields = new ArrayList<>();
        //Déclinaison article enfant
        if(article.getDeclinaisonGroupe() != null){
            // The wrapping listener promotes a single remaining match to the current article
            // before forwarding the results to the outside listener.
            DeclinaisonFieldsManager declinaisonFieldsManager = new DeclinaisonFieldsManager(article, lineStyle, article.getDeclinaisonGroupe(), new ArticlesCaracsListener() {
                @Override
                public void onFound(List<LMBArticle> res) {
                    // Zero or several matches leave the article and its fields unchanged; only the
                    // outer listener hears about them.
                    if(res.size() == 1){
                        onFoundDecli(res.get(0));
                    }
                    if(declinFound != null){
                        declinFound.onFound(res);
                    }
                }

                @Override
                public void onCaracSelected(ModelArticleCarac articleCarac) {
                    declinFound.onCaracSelected(articleCarac);
                }
            });
            declinaisonFields.addAll(declinaisonFieldsManager.generateLines());
        }
        //Caracs classiques
        if(!article.getListOfOption().isEmpty()){
            List<CaracAndField> fields = generateCaracsFields();
            caracsFields.addAll(fields);
        }
        //Caracs personalisation globale
        boolean hasCaracsGlobales = !QueryExecutor.rawSelect("SELECT 1 FROM caracs WHERE personnalisation_globale = '1' ORDER BY lib ASC").isEmpty();
        if(hasCaracsGlobales){
            List<CaracAndField> fieldsGlobales = generateCaracsGlobalesFields();
            for(CaracAndField field : fieldsGlobales){
                boolean continueFor = false;
                // The fields built here serve only to compare characteristic keys and are then
                // discarded. They are rebuilt on each pass of the outer loop.
                List<CaracAndField> fields1 = generateCaracsFields();
                for(CaracAndField field2 : fields1){
                    if (field.carac.getKeyValue() == field2.carac.getKeyValue()){
                        continueFor = true;
                        break;
                    }
                }
                if(continueFor) continue;
                personnalisationGlobalesFields.add(field);
            }
        }
    }

    /**
     * Switches to the variant article the spinners matched and rebuilds its characteristic fields.
     * Values typed for characteristics the new article shares are kept. The new views are appended
     * at the end of the container, after the spinners.
     */
    private void onFoundDecli(LMBArticle article){
        this.article = article;
        // Values are captured before the old views are removed, then copied back by characteristic
        // key into the new fields.
        List<ArticleCarac> caracsToKeep = new ArrayList<>();
        for(CaracAndField declinaison : caracsFields){
            caracsToKeep.add(new ArticleCarac(declinaison.carac, (String) declinaison.fillFieldLine.getValue()));
            if(declinaison.fillFieldLine.getFieldView() != null){
                container.removeView(declinaison.fillFieldLine.getFieldView());
            }
        }
        caracsFields = generateCaracsFields();
        for(CaracAndField declinaison : caracsFields){
            container.addView(declinaison.fillFieldLine.generateView(activity.getLayoutInflater(), container, linesParams));
            for(ArticleCarac articleCarac : caracsToKeep){
                if(articleCarac.getCarac().getKeyValue() == declinaison.carac.getKeyValue()){
                    declinaison.fillFieldLine.setValue(articleCarac.getValue());
                }
            }
        }
    }

    /**
     * Builds one input per customisable characteristic of the current article. Each input is wired
     * to fieldValidated and gets the article's edit and set-value permissions for that
     * characteristic's id, if there are any.
     */
    private List<CaracAndField> generateCaracsFields(){
        List<CaracAndField> lines = new ArrayList<>();
        HashMap<Long, List<LMBPermission>> permToEditCarac = article.getPermToEditCaracs();
        HashMap<Long, EffetArticleCheck.PermForCaracAndValue> permToSetValue = article.getPermToSetCaracValue();
        for(OptionPersonnalisationVente articleCarac : article.getArticleCaracsPersonnalisables()){
            // Typed text is forwarded to the outer listener only when it is not blank.
            FillFieldLine fillFieldLine = InputGenerator.generateField(activity, lineStyle, style, articleCarac.getCarac(), article, fieldValidated, new TextFillFieldLine.TextListener() {
                @Override
                public void textChange(String s) {
                    if(StringUtils.isNotBlank(s)){
                        declinFound.onCaracSelected(new ArticleCarac(articleCarac.getCarac(),s));
                    }
                }
            });
            if(permToEditCarac.containsKey(articleCarac.getIdCarac())){
                fillFieldLine.setPermissions(permToEditCarac.get(articleCarac.getIdCarac()));
            }
            if(permToSetValue.containsKey(articleCarac.getIdCarac())){
                fillFieldLine.addPermToSetValue(permToSetValue.get(articleCarac.getIdCarac()));
            }

            lines.add(new CaracAndField(articleCarac.getCarac(), fillFieldLine));
        }
        return lines;
    }

    /**
     * Same construction as generateCaracsFields, but for the global customisation options of the
     * article's key.
     */
    private List<CaracAndField> generateCaracsGlobalesFields(){
        List<CaracAndField> lines = new ArrayList<>();
        HashMap<Long, List<LMBPermission>> permToEditCarac = article.getPermToEditCaracs();
        HashMap<Long, EffetArticleCheck.PermForCaracAndValue> permToSetValue = article.getPermToSetCaracValue();
        for(OptionPersonnalisationVente articleCarac : OptionPersonnalisationVente.getOptionPersonnalisationGlobale(article.getKeyValue())){
            FillFieldLine fillFieldLine = InputGenerator.generateField(activity, lineStyle, style, articleCarac.getCarac(), article, fieldValidated, new TextFillFieldLine.TextListener() {
                @Override
                public void textChange(String s) {
                    if(StringUtils.isNotBlank(s)){
                        declinFound.onCaracSelected(new ArticleCarac(articleCarac.getCarac(),s));
                    }
                }
            });
            if(permToEditCarac.containsKey(articleCarac.getIdCarac())){
                fillFieldLine.setPermissions(permToEditCarac.get(articleCarac.getIdCarac()));
            }
            if(permToSetValue.containsKey(articleCarac.getIdCarac())){
                fillFieldLine.addPermToSetValue(permToSetValue.get(articleCarac.getIdCarac()));
            }

            lines.add(new CaracAndField(articleCarac.getCarac(),fillFieldLine));
        }
        return lines;
    }

    /**
     * Shared by every generated field. check enforces mandatory characteristics, and onValidate
     * appends the validated value to linesCaracs.
     */
    private final InputGenerator.onFieldValidated fieldValidated = new InputGenerator.onFieldValidated() {

        //Carac Texte
        @Override
        public void onValidate(LMBCaracteristique carac, String value) {
            // A null text value is stored as an empty string.
            linesCaracs.add(new DocLineCarac(carac, value != null ? value : ""));
        }

        @Override
        public boolean check(LMBCaracteristique carac, String value) {
            boolean authorizedValide =  true;
            // A mandatory characteristic fails when the value is null, empty or whitespace only;
            // it then passes the required-option message to RCToast.makeText.
            if(carac.isObligatoire() && !StringUtils.isNotBlank(value)) authorizedValide = false;
            if(!authorizedValide) RCToast.makeText(activity,  activity.getString(R.string.saisie_option_requise), Toast.LENGTH_SHORT);
            return authorizedValide;
        }

        //Carac multiple
        @Override
        public void onValidate(LMBCaracteristique carac, List<String> values) {
            linesCaracs.add(new DocLineCarac(carac, values));
        }

        @Override
        public boolean check(LMBCaracteristique carac, List<String> values) {
            boolean authorizedValide =  true;
            // A mandatory multiple-choice characteristic fails only when no value at all is
            // selected.
            if(carac.isObligatoire() && values.isEmpty()) authorizedValide = false;
            if(!authorizedValide) RCToast.makeText(activity,  activity.getString(R.string.saisie_option_requise), Toast.LENGTH_SHORT);
            return authorizedValide;
        }

    };

    /**
     * Pairs a characteristic with its input line; all lookups between fields and characteristics
     * match on the characteristic's key value.
     */
    private static class CaracAndField {
        private final LMBCaracteristique carac;
        private final FillFieldLine fillFieldLine;
        public CaracAndField(LMBCaracteristique carac, FillFieldLine fillFieldLine) {
            this.carac = carac;
            this.fillFieldLine = fillFieldLine;
        }
    }

    /**
     * Classe permettant de gérer les spinners de déclinaisons de l'article.
     *
     */
    private static class DeclinaisonFieldsManager{
        private LMBArticle article;
        private LMBDeclinaisonGroupe groupe;
        private List<CaracAndField> spinnerLines;
        private LINE_STYLE lineStyle;
        /**
         * The variant values currently picked, with at most one entry per characteristic; it is
         * the filter passed to each variant search.
         */
        private List<ArticleCarac> selectedCaracs;
        private ArticlesCaracsListener onArticlesDeclinFound;

        public DeclinaisonFieldsManager(LMBArticle article, LINE_STYLE lineStyle, LMBDeclinaisonGroupe groupe, ArticlesCaracsListener onArticlesDeclinFound) {
            this.article = article;
            this.groupe = groupe;
            this.lineStyle = lineStyle;
            this.onArticlesDeclinFound = onArticlesDeclinFound;
            selectedCaracs = new ArrayList<>();
            spinnerLines = new ArrayList<>();
        }

        /**
         * Builds one spinner per variant characteristic of the group, listing value labels in
         * TreeMap key order. The spinners' save does nothing and checkValue always accepts, so
         * they never block validation and store nothing.
         */
        List<CaracAndField> generateLines(){
            for (ArticleDeclinaison articleDeclinaison : groupe.getArticleDeclinaisons()) {
                List<String> allValues = DeclinaisonUtils.getValuesDeclinaisonArticles(groupe, articleDeclinaison);
                final TreeMap<Object, String> valueAndValueName = getDeclinaisonsValuesLibelles(articleDeclinaison.getCarac(), allValues);
                SpinnerFillFieldLine<String> line;
                // A child article preselects its own value for this characteristic. Otherwise the
                // only label is preselected when there is exactly one, and an empty string is used
                // when there are several.
                String valueDeclinaison = article.isChild() ? article.getCaracValue(articleDeclinaison.getCarac()) : (valueAndValueName.values().size() == 1 ? (String) valueAndValueName.values().toArray()[0] : "");
                if(lineStyle == LINE_STYLE.BIG){
                    line =  new SpinnerFillFieldLine.Big<String>(articleDeclinaison.getLib(), lineStyle, articleDeclinaison.getLib(),  new ArrayList<>(valueAndValueName.values()), valueDeclinaison,  Log_User.Element.FICHE_ARTICLE_DECLINAISON, valueDeclinaison) {
                        @Override
                        public void save(String value) {
                        }
                        @Override
                        public boolean checkValue(String value) {
                            return true;
                        }
                    };
                }else{
                    line = new SpinnerFillFieldLine.Basic<String>(articleDeclinaison.getLib(), lineStyle, articleDeclinaison.getLib(),  new ArrayList<>(valueAndValueName.values()), valueDeclinaison,  Log_User.Element.FICHE_ARTICLE_DECLINAISON, valueDeclinaison) {
                        @Override
                        public void save(String value) {
                        }
                        @Override
                        public boolean checkValue(String value) {
                            return true;
                        }
                    };
                }
                // Each spinner gets its own label map, so a selected label can be turned back into
                // its stored value.
                line.setOnItemSelectedListener(new OnArticleCaracSelected(articleDeclinaison, valueAndValueName));
                spinnerLines.add(new CaracAndField(articleDeclinaison.getCarac(), line));
            }
            return spinnerLines;
        }

        /**
         * Maps each value used by the group's articles to a display label, taken from the
         * "valeurs" array in the characteristic's parameters. Keys are all Integer or all String,
         * never mixed, which TreeMap needs because it compares keys.
         */
        private TreeMap<Object, String> getDeclinaisonsValuesLibelles(LMBCaracteristique carac, List<String> allValues){
            TreeMap<Object, String> res = new TreeMap<>();
            JSONArray paramsArray = Utils.JSONUtils.getJSONArray(carac.getParametres(), "valeurs");
            TreeMap<Integer, String> valuesName = new TreeMap<>();
            TreeMap<String, String> valuesNameString = new TreeMap<>();
            //récupération des valeurs des choix de la caracs
            for(int i = 0; i < paramsArray.length(); i++){
                // An entry that fails to parse is logged and skipped, and the remaining entries
                // are still read.
                try {
                    JSONObject intJson = Utils.JSONUtils.getJSONObject(paramsArray, i);
                    Integer value = Utils.JSONUtils.getInt(intJson, "value");
                    String value_string = Utils.JSONUtils.getString(intJson, "value");
                    String value_name = Utils.JSONUtils.getString(intJson, "lib_value");
                    valuesName.put(value, value_name);
                    valuesNameString.put(value_string, value_name);
                } catch (Exception e) {
                    Log_Dev.article.w(getClass(), "getDeclinaisonsValuesLibelles", e.getMessage());
                }
            }
            //Vérification du type de l'ID de la caracs
            boolean withIntId = true;
            // Integer keys are used only if every value gives a positive GetterUtil.getInt result;
            // one failing value switches every value to its string form.
            for(String value : allValues){
                if(GetterUtil.getInt(value) <= 0){
                    withIntId = false;
                    break;
                }
            }
            //Récup des libellés en fonction de la valeur de la caracs pour chaque article
            for(String value : allValues){
                // Example: values "3" and "7" with only 3 labelled "Rouge" in the parameters. Both
                // are positive, so the result holds 3 mapped to "Rouge" and 7 mapped to "7",
                // sorted by number.
                int intId = GetterUtil.getInt(value);
                if(withIntId && intId > 0){
                    if(valuesName.containsKey(intId)){
                        res.put(intId, valuesName.get(intId));
                    }else{
                        res.put(intId, value);
                    }
                }else{
                    if(valuesNameString.containsKey(value)){
                        res.put(value, valuesNameString.get(value));
                    }else{
                        res.put(value, GetterUtil.getString(value));
                    }
                    withIntId = false;
                }
            }
            return res;
        }

        /**
         * A characteristic already selected has its entry replaced, which moves it to the end of
         * the list, and the outer onCaracSelected is not called again. A new characteristic is
         * announced first and then added. Either way a new search runs.
         */
        private void manageSelectedArticleCarac(ArticleCarac articleCarac){
            //Remplace la valeur si la carac est déjà sélectionnée, sinon l'ajoute, puis relance la recherche
            for(int i = 0; i < selectedCaracs.size(); i++){
                if(selectedCaracs.get(i).getCarac().getKeyValue() == articleCarac.getCarac().getKeyValue()){
                    selectedCaracs.remove(i);
                    selectedCaracs.add(articleCarac);
                    executeNewResearch();
                    return;
                }
            }
            onArticlesDeclinFound.onCaracSelected(articleCarac);
            selectedCaracs.add(articleCarac);
            executeNewResearch();
        }

        /**
         * Drops the selection for this characteristic and searches again; nothing happens if it
         * was not selected.
         */
        private void removeArticleCarac(LMBCaracteristique carac){
            for(int i = 0; i < selectedCaracs.size(); i++){
                ArticleCarac articleCarac = selectedCaracs.get(i);
                if(carac.getKeyValue() == articleCarac.getCarac().getKeyValue()){
                    selectedCaracs.remove(articleCarac);
                    executeNewResearch();
                    return;
                }
            }
        }

        /**
         * Every change in the selection runs a full search over the group and passes all matching
         * articles to the listener.
         */
        private void executeNewResearch(){
            List<LMBArticle> res = DeclinaisonUtils.selectArticlesWithCaracs(groupe, selectedCaracs);
            onArticlesDeclinFound.onFound(res);
        }

        /**
         * Gestion du clique des spinners de déclinaisons de l'article
         */
        private class OnArticleCaracSelected implements AdapterView.OnItemSelectedListener {

            private final ArticleDeclinaison articleDeclinaison;
            private final TreeMap<Object, String> valueAndValueName;

            OnArticleCaracSelected(ArticleDeclinaison articleDeclinaison, TreeMap<Object, String> valueAndValueName) {
                this.articleDeclinaison = articleDeclinaison;
                this.valueAndValueName = valueAndValueName;
            }

            /**
             * Maps the selected label back to its value. If several values share that label, each
             * one is applied in turn, so the last key in TreeMap order stays selected. A label
             * that is not in the map, such as the empty preselection, clears this characteristic.
             */
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedLibelle = (String) adapterView.getSelectedItem();
                if (valueAndValueName.containsValue(selectedLibelle)) {
                    for (Object value : valueAndValueName.keySet()) {
                        if (valueAndValueName.get(value).equals(selectedLibelle)) {
                            ArticleCarac articleCarac = new ArticleCarac(articleDeclinaison.getCarac(), String.valueOf(value));
                            manageSelectedArticleCarac(articleCarac);
                        }
                    }
                } else {
                    removeArticleCarac(articleDeclinaison.getCarac());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                removeArticleCarac(articleDeclinaison.getCarac());
            }
        }
    }
}
