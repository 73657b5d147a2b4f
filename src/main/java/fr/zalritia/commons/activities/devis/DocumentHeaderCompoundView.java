package fr.zalritia.commons.activities.devis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.abovePopup.AbovePopup;
import fr.zalritia.commons.popup.abovePopup.AbovePopupLine;
import fr.zalritia.commons.popup.abovePopup.AbovePopupLink;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentHeaderCompoundView extends ConstraintLayout {
    private TextView txtTitleDocument;
    private ImageView imgOptionsDocument;

    private Context context;
    private Runnable onRefresh;

    public DocumentHeaderCompoundView(@NonNull Context context) {
        super(context);
        initComponent(context, null);
    }

    public DocumentHeaderCompoundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initComponent(context, attrs);
    }

    public DocumentHeaderCompoundView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context, attrs);
    }

    private void initComponent(Context context, AttributeSet attrs) {
        this.context = context;
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_title_document, this);
        }
    }

    public void setOptionsVisible(boolean visible){
        imgOptionsDocument.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtTitleDocument = findViewById(R.id.txt_title_document);
        imgOptionsDocument = findViewById(R.id.img_options_document);
    }

    public void refresh(Runnable onRefresh) {
        txtTitleDocument.setText("");
        if(!DocHolder.getInstance().isDevis() && !DocHolder.getInstance().isCommande()){
            setVisibility(INVISIBLE);
        }
        else {
            this.onRefresh = onRefresh;
            setVisibility(VISIBLE);
            LMDocument currentDocument = DocHolder.getInstance().getCurrentDoc();
            if(currentDocument != null) {
                if(DocHolder.getInstance().isDevis()){
                    txtTitleDocument.setText(((LMBDevis.DevisStatut) currentDocument.getStatut()).getDisplayableLib(context));
                }else if(DocHolder.getInstance().isCommande()){
                    txtTitleDocument.setText(((LMBCommande.CmdStatus) currentDocument.getStatut()).getDisplayableLib(context));
                }
            }
            if(DocHolder.getInstance().isDevis()){
                refreshClickOptions();
            }else{
                imgOptionsDocument.setVisibility(GONE);
            }
        }
    }

    public void setText(String s) {
        txtTitleDocument.setText(s);
    }

    private void refreshClickOptions() {
        if (DocHolder.getInstance().isDevis()) {
            LMBDevis.DevisStatut statut = ((LMBDevis) DocHolder.getInstance().getCurrentDoc()).getStatut();

            if (statut.equals(LMBDevis.DevisStatut.ensaisie) || statut.equals(LMBDevis.DevisStatut.encours)) {
                imgOptionsDocument.setVisibility(VISIBLE);
                setOnClickListener(view -> {
                    List<AbovePopupLine> lst = new ArrayList<>();
                    lst.add(new AbovePopupLine(annulerDocumentLink) {
                        @Override
                        public View getView(ViewGroup parent) {
                            return generateDevisButtonView(parent, getResources().getString(R.string.cancel));
                        }
                    });
                    lst.add(new AbovePopupLine(refuserDevisLink) {
                        @Override
                        public View getView(ViewGroup parent) {
                            return generateDevisButtonView(parent, getResources().getString(R.string.doc_action_refuse));
                        }
                    });

                    if (statut.equals(LMBDevis.DevisStatut.ensaisie)) {
                        lst.add(new AbovePopupLine(accepterDevisLink) {
                            @Override
                            public View getView(ViewGroup parent) {
                                return generateDevisButtonView(parent, getResources().getString(R.string.doc_action_accept));
                            }
                        });
                    }

                    new AbovePopup(lst).show(DocumentHeaderCompoundView.this);
                });
            } else {
                imgOptionsDocument.setVisibility(GONE);
                setOnClickListener(null);
            }
        }
    }

    private View generateDevisButtonView(ViewGroup parent, String label) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null) {
            ViewGroup viewAnnulerDevis = (ViewGroup) layoutInflater.inflate(R.layout.above_popup_devis_view, parent, false);
            TextView txtOptionCancel = viewAnnulerDevis.findViewById(R.id.txt_devis_statut);
            txtOptionCancel.setText(label);
            return viewAnnulerDevis;
        } else {
            return new View(context);
        }
    }

    private final AbovePopupLink annulerDocumentLink = () -> {
        Log_User.logClick(Log_User.Element.ACCUEIL_DEVIS_ANNULER, ((LMBDevis) DocHolder.getInstance().getCurrentDoc()).getReference());
        DocHolder.getInstance().getCurrentDoc().setCancelled();
        onRefresh.run();
    };

    private final AbovePopupLink refuserDevisLink = () -> {
        Log_User.logClick(Log_User.Element.ACCUEIL_DEVIS_REFUSER, ((LMBDevis) DocHolder.getInstance().getCurrentDoc()).getReference());
        ((LMBDevis) DocHolder.getInstance().getCurrentDoc()).setRejected();
        onRefresh.run();
    };

    private final AbovePopupLink accepterDevisLink = () -> {
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        if(doc != null && doc.getIdClient() > 0) {
            Log_User.logClick(Log_User.Element.ACCUEIL_DEVIS_ACCEPTER, ((LMBDevis) DocHolder.getInstance().getCurrentDoc()).getReference());
            doc.setValidated();
            DocumentUtils.acceptDevis((LMBDevis) doc);
            onRefresh.run();
        } else {
            new MessagePopupNice(CommonsCore.getResourceString(context, R.string.warning_association_client_devis), CommonsCore.getResourceString(context, R.string.warning))
                    .show(context);
        }
    };
}
