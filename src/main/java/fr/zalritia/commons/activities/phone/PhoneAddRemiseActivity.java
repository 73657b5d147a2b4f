/*
 * Screen for applying a discount to the current document, in one of three modes picked by the
 * REMISE_TARGET extra: whole document, a set of chosen lines, or one line given by its LINE_INDEX
 * extra. An optional "superviseur" seller extra stands in for the current seller in the global and
 * single-line layouts. The chosen layout builds the view, and the activity finishes once it
 * reports the discount as applied.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.composantView.AddRemiseLayout;
import fr.zalritia.commons.composantView.SelectDocLinesLayout;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.util.List;

public class PhoneAddRemiseActivity extends LMBPhoneActivity implements AddRemiseLayout.RemiseLayoutListener {

    public static final String REMISE_TARGET = "remise_target";
    public static final String LINE_INDEX = "line_index";

    /**
     * Constant names are matched exactly against the REMISE_TARGET extra, so extras must use these
     * lowercase names.
     */
    public enum RemiseTarget{
        globale,
        lignes,
        unitaire
    }

    private AddRemiseLayout remiseLayout;

    @Override
    protected String getActivityTitle() {
        return getString(R.string.remise_available);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        hideFooter();
        hideMenu();
        hideTxtBack();
        setHeaderOnBackArrow();
        setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME.REMISE, true);
        updateImgRightHeight(30, 45);

        RemiseTarget target;
        // A missing extra makes valueOf throw NullPointerException and an unknown name throws
        // IllegalArgumentException; both fall back to globale. For example "lignes" selects the
        // lines mode, while "LIGNES" falls back to globale because the match is case-sensitive.
        try{
            target = RemiseTarget.valueOf(getIntent().getStringExtra(REMISE_TARGET));
        } catch (IllegalArgumentException | NullPointerException e){
            target = RemiseTarget.globale;
            Log_Dev.general.w(this.getClass(), "getContentView", "type de remise mal renseigné");
        }

        final LMBVendeur vendeur_cp = getIntent().getParcelableExtra("superviseur");

        // The lines branch returns its own view and leaves remiseLayout unset; the other two
        // branches set remiseLayout and fall through to the shared return.
        switch (target){
            case lignes:
                setHeaderTitle(getString(R.string.select_lines));
                // The selection callback swaps the container content: no ids gives a toast and
                // finishes, one id opens the single-line layout on that line, and several ids open
                // the multi-line layout.
                SelectDocLinesLayout selectDocLinesLayout = new SelectDocLinesLayout(new GetResponse<List<Long>>() {
                    @Override
                    public void onResponse(List<Long> idList) {
                        setHeaderTitle(getString(R.string.remise_available));
                        if(idList.isEmpty()){
                            RCToast.makeText(getActivity(), CommonsCore.getResourceString(PhoneAddRemiseActivity.this, R.string.no_lines_selected));
                            finish();
                        }else{
                            if(idList.size() == 1){
                                container.removeAllViews();
                                View view = new AddRemiseLayout.AddRemiseLineLayout(
                                        getActivity(),
                                        vendeur_cp == null ? VendeurHolder.getCurrentVendeur() : vendeur_cp,
                                        PhoneAddRemiseActivity.this,
                                        DocHolder.getInstance().getCurrentDoc().getDocLineByID(idList.get(0))
                                ).generateView(container);
                                container.addView(view);
                            }else{
                                container.removeAllViews();
                                // This layout receives vendeur_cp as read from the intent, null
                                // when the extra is absent, unlike the other branches, which fall
                                // back to the current seller.
                                View view = new AddRemiseLayout.AddRemiseOnLines(
                                        getActivity(),
                                        idList,
                                        vendeur_cp,
                                        PhoneAddRemiseActivity.this
                                ).generateView(container);
                                container.addView(view);
                            }
                        }
                    }
                });
                return selectDocLinesLayout.generateView(container);
            case globale:
                remiseLayout = new AddRemiseLayout.AddRemiseGlobaleLayout(
                        getActivity(),
                        vendeur_cp == null ? VendeurHolder.getCurrentVendeur() : vendeur_cp,
                        this
                );
                break;
            case unitaire:
                // A missing LINE_INDEX gives -1; any exception while fetching the line or building
                // its layout logs, finishes the activity and returns an empty view.
                int line_index = getIntent().getIntExtra(LINE_INDEX, -1);
                try{
                    LMBDocLineStandard docLine = DocHolder.getInstance().getCurrentDoc().getContentLine(line_index);
                    remiseLayout = new AddRemiseLayout.AddRemiseLineLayout(
                            getActivity(), vendeur_cp == null ? VendeurHolder.getCurrentVendeur() : vendeur_cp,
                            this,
                            docLine
                    );
                }catch (Exception e){
                    Log_Dev.general.w(this.getClass(), "getContentLayout", "Ligne non récupérée");
                    finish();
                    return new View(this);
                }
                break;
        }
        return remiseLayout.generateView(container);
    }

    @Override
    public void onRemiseApplied() {
        finish();
    }

    @Override
    public void onSupperviseurlogged() {

    }
}
