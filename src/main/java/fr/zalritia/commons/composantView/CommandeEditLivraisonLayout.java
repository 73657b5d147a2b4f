/*
 * Builds the screen for editing how an order is delivered. From what is configured it offers home
 * delivery (expedition modes), store pickup (pickup modes plus stocks), both through a selector,
 * or neither. It then fills a container with form blocs whose field lines write their values back
 * into the order. The blocs list is shared state: it is rebuilt on every mode switch, grown or
 * shrunk by the options button, and read by the validate button. Validate saves the order and runs
 * the completion callback on success, or requests a toast naming the failing field. generateView
 * must run first, because it sets the views that every other method uses.
 */
package fr.zalritia.commons.composantView;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.HorizontalSelectorCompoundView;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.view.blocViewContent.SaveResult;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBStock;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBModeLivraison;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance edits one order and drives one inflated view; the activity supplies the inflater,
 * resources and the context passed to each bloc.
 */
public class CommandeEditLivraisonLayout {

    /**
     * Run only after validation succeeds and the order has been saved.
     */
    private Runnable onDone;
    private LMBCommande commande;
    private Activity activity;
    private View mainLayout;
    private TextView title;
    private ScrollView scrollView;
    private LinearLayout container;
    /**
     * Blocs currently shown, in display order; validation covers only this list, so a bloc is
     * validated only while it is displayed.
     */
    private List<FillFieldBloc> blocs;
    /**
     * Tag of the advanced-options bloc, used both to find the bloc in blocs and to find its view
     * in the container when collapsing.
     */
    private Object advancedOptionsTag;
    /**
     * Expedition (home delivery) modes available for this order.
     */
    private List<LMBModeLivraison> modeExp;
    /**
     * Pickup modes available for this order.
     */
    private List<LMBModeLivraison> modeElv;
    /**
     * Stock list reloaded on each home-delivery rebuild and offered by the advanced-options
     * spinner.
     */
    private List<LMBStock> stocks;
    /**
     * Stock list loaded once in initLivraisonSelector; it is offered by the pickup stock spinner
     * and decides whether the options button is visible.
     */
    private List<LMBStock> stock;
    /**
     * True while the advanced-options bloc is displayed.
     */
    private boolean isExpanded = false;
    private View optionsBtn;

    public CommandeEditLivraisonLayout(Activity activity, LMBCommande commande, Runnable onDone) {
        this.activity = activity;
        this.commande = commande;
        this.onDone = onDone;
    }

    /**
     * The layout is inflated against root without attaching it, so the caller adds the returned
     * view itself.
     */
    public View generateView(ViewGroup root){

        mainLayout = activity.getLayoutInflater().inflate(R.layout.commande_edit_livraison_layout, root, false);

        container = mainLayout.findViewById(R.id.commande_livraison_details_container);

        scrollView = mainLayout.findViewById(R.id.accueil_commande_client_scroll);

        title = mainLayout.findViewById(R.id.field_fill_bloc_title);

        mainLayout.findViewById(R.id.accueil_commande_validate).setOnClickListener(onValidate);

        optionsBtn = mainLayout.findViewById(R.id.accueil_commande_option);
        optionsBtn.setOnClickListener(onClickOption);

        // Must come after the lookups above, because the selector logic and the bloc builders use
        // title, container and optionsBtn.
        initLivraisonSelector();
        ((TextView)mainLayout.findViewById(R.id.commande_nombre_articles)).setText(commande.getNbArticles().toPlainString());
        ((TextView)mainLayout.findViewById(R.id.commande_poids_total)).setText("0.000 Kg");

        return mainLayout;
    }

    private void initLivraisonSelector(){

        modeExp = LMBModeLivraison.getAvailablesOnDoc(commande, LMBModeLivraison.ModeLivraisonType.livraison);
        modeElv = LMBModeLivraison.getAvailablesOnDoc(commande, LMBModeLivraison.ModeLivraisonType.enlevement);
        stock = UIFront.getListOf(new LMBSimpleSelect(LMBStock.class));

        // Home delivery needs at least one expedition mode, and pickup needs both a stock and a
        // pickup mode. For example, with 2 expedition modes and no stock, only home delivery is
        // built; the selector appears only when both options are possible.
        if(modeExp.isEmpty() || stock.isEmpty() || modeElv.isEmpty()){//L'un des trois pose problème
            if(!modeExp.isEmpty()){//Pas de stock ou pas de mode élv
                title.setText(activity.getResources().getString(R.string.mode_livraison_domicile));
                initLivraisonDomicile();
            } else if (!stock.isEmpty() && !modeElv.isEmpty()){//Pas de mode exp
                title.setText(activity.getResources().getString(R.string.mode_livraison_magasin));
                initLivraisonMagasin();
            } else {//Trop de problèmes
                // With neither option possible, no bloc is built and the container stays empty, so
                // the validate button, the footer and the options button are hidden.
                mainLayout.findViewById(R.id.accueil_commande_validate).setVisibility(View.GONE);
                mainLayout.findViewById(R.id.accueil_commande_footer).setVisibility(View.INVISIBLE);
                title.setText(activity.getResources().getString(R.string.no_modes_configurated));
                optionsBtn.setVisibility(View.GONE);
            }
        } else {
            HorizontalSelectorCompoundView livSelector = mainLayout.findViewById(R.id.layout_select_livraison);
            livSelector.setVisibility(View.VISIBLE);
            // The first flag being true means home delivery; anything else rebuilds the pickup
            // blocs.
            livSelector.setOnSelectorChangedListener((choice1, choice2) -> {
                if(choice1){
                    initLivraisonDomicile();
                } else {
                    initLivraisonMagasin();
                }
            });
            // The initial side follows the order's current mode, looked up by id_livraison_mode: a
            // pickup mode opens on the right selector with pickup blocs, and any other mode, or no
            // mode found, opens on home delivery.
            LMBModeLivraison modeActuellement = ((LMBModeLivraison) UIFront.getById(new LMBSimpleSelectById(LMBModeLivraison.class, commande.getDataAsLong("id_livraison_mode"))));
            if(modeActuellement != null && modeActuellement.isEnlevement()){
                livSelector.selectRightSelector();
                initLivraisonMagasin();
            } else {
                livSelector.selectLeftSelector();
                initLivraisonDomicile();
            }
        }
    }

    private void initLivraisonDomicile(){
        // A new list drops the previous mode's blocs, and isExpanded is reset because displayBlocs
        // removes every view, including any advanced-options bloc.
        blocs = new ArrayList<>();
        isExpanded = false;
        blocs.add(getChoixTransportBloc());
        blocs.add(getAdressBloc());
        blocs.add(getInfoComplementaireBloc());
        stocks = UIFront.getListOf(new LMBSimpleSelect(LMBStock.class));
        // The options button exists only when there is at least one stock to choose as the
        // starting stock.
        optionsBtn.setVisibility(stock.isEmpty() ? View.GONE : View.VISIBLE);
        displayBlocs();
    }

    private void initLivraisonMagasin(){
        // Pickup offers no advanced options, so the button is hidden.
        optionsBtn.setVisibility(View.GONE);
        blocs = new ArrayList<>();
        blocs.add(getSelectMagasinLivraisonMode());
        blocs.add(getSelectStockBloc());
        blocs.add(getInfoComplementaireBloc());
        displayBlocs();
    }

    /**
     * Rebuilds the whole container from blocs in list order, so the screen always matches the list
     * that validation will read.
     */
    private void displayBlocs(){
        container.removeAllViews();
        for(FillFieldBloc bl : blocs){
            container.addView(bl.initBloc(activity, 10));
        }
    }

    private View.OnClickListener onValidate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result carries an ok flag and, on failure, the name of the field to report.
            SaveResult result = FillFieldBloc.validateBlocs(blocs);
            if(result.ok){
                // The order is persisted only when every displayed bloc passes validation.
                commande.doSaveOrUpdate();
                onDone.run();
            } else {
                RCToast.makeText(activity,
                        activity.getResources()
                                .getString(R.string.required_input,
                                        result.fieldName),
                        Toast.LENGTH_SHORT);
            }
        }
    };


    /**
     * Toggles the advanced-options bloc. Collapsing removes it from both blocs and the container
     * by its tag. Expanding builds a fresh bloc, appends it to both and records its tag.
     */
    private View.OnClickListener onClickOption = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isExpanded){
                for(FillFieldBloc bloc : blocs){
                    if(bloc.getTag().equals(advancedOptionsTag)){
                        blocs.remove(bloc);
                        // Breaking right after the removal stops the for-each loop, which would
                        // otherwise throw ConcurrentModificationException on its next step.
                        break;
                    }
                }
                View optionsBloc = container.findViewWithTag(advancedOptionsTag);
                container.removeView(optionsBloc);
            } else {
                FillFieldBloc optionsBloc = getAvancedOptionsBloc();
                advancedOptionsTag = optionsBloc.getTag();
                blocs.add(optionsBloc);
                container.addView(optionsBloc.initBloc(activity, 10));
            }
            isExpanded = !isExpanded;
        }
    };





    /**
     * Prefills from the client when either the order's delivery address or city is blank, and from
     * the order otherwise. For example, address "12 rue X" with a blank city takes all four values
     * from the client; if the order has no client, the order's own values are used. Each field
     * requires a non-blank value and saves into the order's delivery fields; the phone saves into
     * the order's client telephone.
     */
    private FillFieldBloc getAdressBloc(){
        List<FillFieldLine> inputLines = new ArrayList<>();
        Client client = null;
        if(StringUtils.isBlank(commande.getLivraisonAdresse())
                || StringUtils.isBlank(commande.getLivraisonVille())){
            client = commande.getClient();
        }
        inputLines.add(new TextFillFieldLine.DoubleLine(activity.getResources().getString(R.string.address),
                LINE_STYLE.BASIC,
                client == null ? commande.getLivraisonAdresse() : client.getAdresse(),
                Log_User.Element.FICHE_COMMANDE_ADRESSE) {
            @Override
            public void save(String value) {
                commande.setLivraisonAdresse(value);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }
        });
        TextFillFieldLine altCpLine = new TextFillFieldLine.Basic(activity.getResources().getString(R.string.code_postal),
                LINE_STYLE.BASIC,
                client == null ? commande.getLivraisonCp() : client.getCp(),
                Log_User.Element.FICHE_COMMANDE_CODE_POSTAL) {
            @Override
            public void save(String value) {
                commande.setLivraisonCp(value);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }
        };
        // Postal codes get a numeric keyboard.
        altCpLine.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputLines.add(altCpLine);
        inputLines.add(new TextFillFieldLine.Basic(activity.getResources().getString(R.string.hint_ville),
                LINE_STYLE.BASIC, client == null ? commande.getLivraisonVille() : client.getVille(),
                Log_User.Element.FICHE_COMMANDE_VILLE) {
            @Override
            public void save(String value) {
                commande.setLivraisonVille(value);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }
        });
        TextFillFieldLine altPhoneLine = new TextFillFieldLine.Basic(activity.getResources().getString(R.string.phone),
                LINE_STYLE.BASIC,
                client == null ? commande.getTelephoneClient() : client.getTel1(), true,
                Log_User.Element.FICHE_COMMANDE_TELEPHONE) {
            @Override
            public void save(String number) {
                commande.setTelephoneClient(number);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }
        };
        // Phone keyboard for the telephone field.
        altPhoneLine.setInputType(InputType.TYPE_CLASS_PHONE);
        inputLines.add(altPhoneLine);
        FillFieldBloc bloc = FillFieldBloc.getBasicBloc(activity.getResources().getString(R.string.adresse_livraison));
        for(FillFieldLine line : inputLines){
            bloc.addFieldFillLine(line);
        }

        return bloc;
    }

    /**
     * Both branches build the same spinner over modeExp, preselected with the order's current
     * mode. They differ only in the bloc title, which stays empty when exactly one mode exists.
     */
    private FillFieldBloc getChoixTransportBloc(){
        if(modeExp.size() == 1) {
            SpinnerFillFieldLine.Basic<LMBModeLivraison> choixLivraisonMode;
            choixLivraisonMode = new SpinnerFillFieldLine.Basic<LMBModeLivraison>(LINE_STYLE.BASIC,
                    activity.getResources().getString(R.string.mode_de_transport),
                    modeExp,
                    commande.getModeLivraison(),
                    Log_User.Element.FICHE_COMMANDE_MODE_TRANSPORT) {
                @Override
                public void save(LMBModeLivraison data) {
                    // A null selection leaves the order's mode unchanged, and checkValue rejects
                    // it, so validation fails instead.
                    if(data != null) {
                        commande.setModeLivraison(data);
                    }
                }

                @Override
                public boolean checkValue(LMBModeLivraison value) {
                    return value != null;
                }
            };
            FillFieldBloc bloc = FillFieldBloc.getBasicBloc("");
            bloc.addFieldFillLine(choixLivraisonMode);
            return bloc;
        }else{
            SpinnerFillFieldLine.Basic<LMBModeLivraison> choixLivraisonMode;
            choixLivraisonMode = new SpinnerFillFieldLine.Basic<LMBModeLivraison>(LINE_STYLE.BASIC,
                    activity.getResources().getString(R.string.mode_de_transport),
                    modeExp,
                    commande.getModeLivraison(),
                    Log_User.Element.FICHE_COMMANDE_MODE_TRANSPORT) {
                @Override
                public void save(LMBModeLivraison data) {
                    if(data != null) {
                        commande.setModeLivraison(data);
                    }
                }

                @Override
                public boolean checkValue(LMBModeLivraison value) {
                    return value != null;
                }
            };
            FillFieldBloc bloc = FillFieldBloc.getBasicBloc(activity.getResources().getString(R.string.choix_livraison_mode));
            bloc.addFieldFillLine(choixLivraisonMode);
            return bloc;
        }
    }

    /**
     * Offers the stocks list preselected with the order's starting stock. checkValue accepts
     * anything, so leaving it unset never blocks validation.
     */
    private FillFieldBloc getAvancedOptionsBloc(){

        List<FillFieldLine> inputLines = new ArrayList<>();
        inputLines.add(new SpinnerFillFieldLine.Basic<LMBStock>(LINE_STYLE.BASIC,
                activity.getResources().getString(R.string.stock_de_depart),
                stocks,
                commande.getStockDepart(),
                Log_User.Element.FICHE_COMMANDE_STOCK_DEPART) {

            @Override
            public void save(LMBStock data) {
                if(data != null) {
                    // The chosen stock's key goes into both id_stock_depart and
                    // livraison_id_stock, the same pair the pickup stock spinner writes.
                    commande.setData("id_stock_depart", data.getKeyValue());
                    commande.setData("livraison_id_stock", data.getKeyValue());
                }
            }

            @Override
            public boolean checkValue(LMBStock value) {
                return true;
            }
        });
        FillFieldBloc bloc = FillFieldBloc.getBasicBloc(
                activity.getResources().getString(R.string.options_advanced)
        );

        for(FillFieldLine line : inputLines){
            bloc.addFieldFillLine(line);
        }

        bloc.setOnActionListener(new FillFieldBloc.ActionListener() {
            @Override
            public void actionToExecute(int idFillLineAction) {
                // On action 651 from one of its lines, the bloc scrolls the screen to the bottom.
                if(idFillLineAction == 651){
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });

        return bloc;
    }



    /**
     * Required pickup mode spinner over modeElv, preselected with the order's current mode; a null
     * choice is neither saved nor accepted.
     */
    private FillFieldBloc getSelectMagasinLivraisonMode(){
        SpinnerFillFieldLine.Basic<LMBModeLivraison> chooseLivraisonMode = new SpinnerFillFieldLine.Basic<LMBModeLivraison>(LINE_STYLE.BASIC,
                activity.getResources().getString(R.string.mode_elv),
                modeElv,
                commande.getModeLivraison(),
                Log_User.Element.FICHE_COMMANDE_MODE_ENLEVEMENT) {

            @Override
            public void save(LMBModeLivraison data) {
                if(data != null){
                    commande.setModeLivraison(data);
                }
            }

            @Override
            public boolean checkValue(LMBModeLivraison value) {
                return value != null;
            }
        };
        FillFieldBloc livraisonStock = FillFieldBloc.getBasicBloc(
                activity.getResources().getString(R.string.choix_mode_enlevement)
        );
        livraisonStock.addFieldFillLine(chooseLivraisonMode);
        return livraisonStock;
    }

    /**
     * Required stock spinner for pickup, preselected with the order's stock; a chosen stock sets
     * both stock keys on the order.
     */
    private FillFieldBloc getSelectStockBloc(){
        SpinnerFillFieldLine.Basic<LMBStock> magasins = new SpinnerFillFieldLine.Basic<LMBStock>(LINE_STYLE.BASIC,
                activity.getResources().getString(R.string.stock),
                stock,
                commande.getStock(),
                Log_User.Element.FICHE_COMMANDE_STOCK) {

            @Override
            public void save(LMBStock data) {
                if(data != null){
                    commande.setData("id_stock_depart", data.getKeyValue());
                    commande.setData("livraison_id_stock", data.getKeyValue());
                }
            }

            @Override
            public boolean checkValue(LMBStock value) {
                return value != null;
            }
        };
        FillFieldBloc livraisonStock = FillFieldBloc.getBasicBloc(
                activity.getResources().getString(R.string.livraison_choix_stock)
        );
        livraisonStock.addFieldFillLine(magasins);
        return livraisonStock;
    }

    /**
     * Optional free-text delivery note prefilled from the order; checkValue always accepts it.
     */
    private FillFieldBloc getInfoComplementaireBloc(){
        TextFillFieldLine.Basic infosCompl = new TextFillFieldLine.Basic(LINE_STYLE.BASIC,
                commande.getLivraisonNote(),
                Log_User.Element.FICHE_COMMANDE_NOTE) {
            @Override
            public void save(String value) {
                // The note is written to the document currently held by DocHolder, not to
                // this.commande, and only when that document is a non-null commande.
                if(DocHolder.getInstance().isCommande() && DocHolder.getInstance().isNotNull()){
                    ((LMBCommande) DocHolder.getInstance().getCurrentDoc()).setLivraisonNote(value);
                }
            }

            @Override
            public boolean checkValue(String value) {
                return true;
            }
        };
        FillFieldBloc infosComplBloc = FillFieldBloc.getBasicBloc(
                activity.getResources().getString(R.string.fiche_client_infos_compl)
        );
        infosComplBloc.addFieldFillLine(infosCompl);
        return infosComplBloc;
    }
}
