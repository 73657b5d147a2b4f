/*
 * Helpers for articles tracked by serial number or lot. getQtySerialsBeforeChangeByStockSNForVente
 * lists the serials in stock with a positive quantity as EditSerialHolder entries. Each entry's
 * stock is reduced by what other lines of the same sale already use, and paired with what the
 * current line holds. EditSerialHolder carries the before and after quantities of one serial, and
 * entries without a stored id get negative ids from a shared counter. TxtFiller fills a TextView
 * with the serials and, as a pre-draw listener, trims the text to three lines and appends a bold
 * action label. generateSNTicketSupp builds ticket numbers from the current time and a counter
 * shared by all calls.
 */
package fr.zalritia.core.model.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SerialNumberUtils {

    /**
     * Counter shared by every call to generateSNTicketSupp; it starts at 1 and goes up by one per
     * call.
     */
    private static int COMPTEUR = 1;

    /**
     * Example: serial A has 5 in stock, another line of the same sale uses 2 of A and this line
     * uses 1, giving qteEnStock 3 with qteBefore and qteAfter 1. Serials at zero or below are
     * skipped before the subtraction, so a serial brought to zero or below by other lines is still
     * listed. A null vente skips the subtraction, and the result is sorted by serial string.
     */
    public static List<EditSerialHolder> getQtySerialsBeforeChangeByStockSNForVente(LMBVente vente, LMBDocLineVente docLineVente) {
        List<EditSerialHolder> res = new ArrayList<>();

        LMBArticle article = docLineVente.getArticle();
        for (StocksHolder.LMBStockArticleSN stockArticleSN : StocksHolder.getStocksArticleSNForCurrentStock(article)) {
            BigDecimal qte = stockArticleSN.qte;
            if(qte.compareTo(BigDecimal.ZERO) > 0) {
                if(vente != null) {
                    List<Pair<LMBDocLineVente.VentesContenuSN, LMBDocLineVente>> usedElsewhere = vente.getSerialsUsedFromDocLines();
                    for (Pair<LMBDocLineVente.VentesContenuSN, LMBDocLineVente> used : usedElsewhere) {
                        LMBDocLineVente pDocLine = used.second;
                        LMBDocLineVente.VentesContenuSN sn = used.first;
                        //Si c'est d'autres docLines
                        if(pDocLine.getKeyValue() != docLineVente.getKeyValue()) {
                            if(stockArticleSN.sameAs(sn, article.getKeyValue())) {
                                qte = qte.subtract(sn.qte);
                            }
                        }
                    }
                }
                BigDecimal qteCourante = BigDecimal.ZERO;
                // A serial the current line does not hold keeps qteCourante at zero.
                LMBDocLineVente.VentesContenuSN ventesContenuSNBySerial = getVentesContenuSNBySerial(docLineVente, stockArticleSN.serial);
                if(ventesContenuSNBySerial != null){
                    qteCourante = ventesContenuSNBySerial.qte;
                }

                // Before and after both start at the current quantity, so hasChanged is false
                // until qteAfter is edited. The tracking mode is stored as a string in
                // codecTracabilite.
                EditSerialHolder std = new EditSerialHolder(stockArticleSN.idStockArticle, qteCourante, qteCourante, qte, stockArticleSN.serial, String.valueOf(stockArticleSN.gestionSN), article.getIdStock());
                res.add(std);
            }
        }
        Collections.sort(res);
        return res;
    }

    /**
     * Returns the first serial on the line whose string equals serialOrLot, or null if there is
     * none.
     */
    private static LMBDocLineVente.VentesContenuSN getVentesContenuSNBySerial(LMBDocLineVente docLineVente, String serialOrLot){
        for (LMBDocLineVente.VentesContenuSN docSN : docLineVente.getSerials()) {
            if(docSN.serial.equals(serialOrLot)) return docSN;
        }
        return null;
    }

    /**
     * Returns -1 when the line has no inventory attached.
     */
    public static int getIdStock(LMBInventaireLine invLine){
        LMBInventaire inv = invLine.getInventaire();
        return inv == null ? -1 : inv.getIdStock();
    }

    /**
     * The ticket is an MMddHHmm timestamp followed by the counter modulo 1000, with no padding.
     * Example: at 14:30 on March 2 with COMPTEUR at 1005, the result is "03021430" plus "5", which
     * gives "030214305".
     */
    public static String generateSNTicketSupp(LMBDocLineVente docLine){
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmm", Locale.FRANCE);
        String date = format.format(new Date(System.currentTimeMillis()));

        String compteur = String.valueOf(COMPTEUR % 1000);
        COMPTEUR++;
        return date + compteur;
    }

    public static class EditSerialHolder implements Comparable<EditSerialHolder> {

        /**
         * Shared, decreasing source of ids: -1 first, then -2 and so on. Every idRef of zero or
         * less is replaced from it, so holders without a stored id get distinct negative ids.
         */
        private static long fakeID = -1;
        public String dateMajQte;
        public long idRef;
        public BigDecimal qteBefore;
        public BigDecimal qteAfter;
        public BigDecimal qteEnStock;
        public String sn;
        public String codecTracabilite;
        public long idStock;

        private static long newFakeID(){
            return fakeID--;
        }

        /**
         * The empty date passed on is replaced here by the current time, formatted for requests.
         */
        public EditSerialHolder(long idRef, BigDecimal qteBefore, BigDecimal qteAfter, BigDecimal qteEnStock, String sn, String codeTracabilite) {
            this(idRef, qteBefore, qteAfter, qteEnStock, sn, codeTracabilite, "", -1l);
            this.dateMajQte = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
        }

        public EditSerialHolder(long idRef, BigDecimal qteBefore, BigDecimal qteAfter, BigDecimal qteEnStock, String sn, String codeTracabilite, long idStock) {
            this(idRef, qteBefore, qteAfter, qteEnStock, sn, codeTracabilite, "", idStock);
            this.dateMajQte = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
        }

        /**
         * This constructor keeps dateMajQte as given, unlike the two shorter ones.
         */
        public EditSerialHolder(long idRef, BigDecimal qteBefore, BigDecimal qteAfter, BigDecimal qteEnStock, String sn, String codeTracabilite, String dateMajQte, long idStock) {
            this.idRef = idRef;
            this.qteBefore = qteBefore;
            this.qteAfter = qteAfter;
            this.qteEnStock = qteEnStock;
            this.sn = sn;
            this.codecTracabilite = codeTracabilite;
            this.dateMajQte = dateMajQte;
            this.idStock = idStock;
            if(idRef <= 0) this.idRef = newFakeID();
        }

        /**
         * Copying a holder that has a fake negative id draws a new fake id, because the delegated
         * constructor replaces every idRef of zero or less; only positive ids are kept.
         */
        public EditSerialHolder(EditSerialHolder copy) {
            this(copy.idRef, copy.qteBefore, copy.qteAfter, copy.qteEnStock, copy.sn, copy.codecTracabilite, copy.dateMajQte, copy.idStock);
        }

        public long getRefID() {
            return idRef;
        }

        public void setRefID(long idRef) {
            this.idRef = idRef;
        }

        public BigDecimal getQteBefore() {
            return qteBefore;
        }

        public void setQteBefore(BigDecimal qteBefore) {
            this.qteBefore = qteBefore;
        }

        public BigDecimal getQteAfter() {
            return qteAfter;
        }

        /**
         * Only this setter also stamps dateMajQte with the current time.
         */
        public void setQteAfter(BigDecimal qteAfter) {
            this.qteAfter = qteAfter;
            this.dateMajQte = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
        }

        public long getIdStock(){
            return this.idStock;
        }

        public BigDecimal getQteEnStock() {
            return qteEnStock;
        }

        public void setQteEnStock(BigDecimal qteEnStock) {
            this.qteEnStock = qteEnStock;
        }

        public String getSN() {
            return sn;
        }

        public void setSN(String sn) {
            this.sn = sn;
        }

        public String getCodecTracabilite(){
            return this.codecTracabilite;
        }

        public String getDateMajQte() {
            return dateMajQte;
        }

        @Override
        public int compareTo(EditSerialHolder another) {
            return sn.compareTo(another.sn);
        }

        /**
         * Returns true at the first holder whose quantities differ by value; since compareTo is
         * used, 1 and 1.00 count as equal. An empty list gives false.
         */
        public static boolean hasChanged(List<EditSerialHolder> serialsHolders){
            for (EditSerialHolder serialsHolder : serialsHolders) {
                if(serialsHolder.qteBefore.compareTo(serialsHolder.qteAfter) != 0) return true;
            }
            return false;
        }

        /**
         * Each constant holds the name of the matching public field of EditSerialHolder.
         */
        public static class ComparableFields {
            public static String ID_REF = "idRef";
            public static String NUMERO_SERIE = "sn";
            public static String QTE_AFTER = "qteAfter";
            public static String QTE_STOCK = "qteEnStock";
        }
    }

    public static class TxtFiller implements ViewTreeObserver.OnPreDrawListener {

        private boolean useNewVersion = false;
        /**
         * Set once the text has had to be shortened to fit; it then triggers the "see more" label
         * and the extra trim.
         */
        private boolean isClipped = false;
        private Context context;
        private AdapterHolder holder;
        private List<String> strings;

        /**
         * The listener is registered before the text is set, so the first pre-draw measures the
         * full list. The prefix is the lot or serial abbreviation, and a quantity above one adds a
         * suffix: qteAfter 3 turns "ABC" into "ABC x3 - ".
         */
        public TxtFiller(Context c, AdapterHolder holder) {
            this.context = c;
            this.holder = holder;
            this.holder.getTxtSerials().getViewTreeObserver().addOnPreDrawListener(this);

            strings = new ArrayList<>();
            String txtPrefix = holder.haveGestionSNLot() ? CommonsCore.getResourceString(context, R.string.popup_gestion_serials_abrev_LN) : CommonsCore.getResourceString(context, R.string.popup_gestion_serials_abrev_SN);
            strings.add(txtPrefix + " : ");
            for (EditSerialHolder editSerialHolder : holder.getSerials()) {
                String qteStr = editSerialHolder.qteAfter.compareTo(BigDecimal.ONE) > 0 ? " x"+editSerialHolder.qteAfter.toPlainString() : "";
                strings.add(editSerialHolder.sn + qteStr + " - ");
            }
            addSerialsToTxt(holder.getTxtSerials(), strings);
        }

        @Override
        public boolean onPreDraw() {
            // Above three lines, one entry is dropped and the draw is cancelled, so the listener
            // runs again on the next pre-draw. This repeats one entry at a time until the text
            // fits.
            if (holder.getTxtSerials().getLayout().getLineCount() > 3) {
                //On supprime le dernier SN valide pour pas que ça depasse.
                strings.remove(strings.size() - 1);
                addSerialsToTxt(holder.getTxtSerials(), strings);
                isClipped = true;
                return false;
            }

            //Creation du span cliquable
            ClickableSpan voirSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }

            };

            //Si toutes les lignes sont affichables on remet tout et on modifie le text
            String action = CommonsCore.getResourceString(context, R.string.popup_gestion_serials_list_voir);
            AdapterHolder holder;
            // The red "complete" label is chosen when an inventoried quantity is set, differs from
            // qteBefore and fails the consistency check. The default checkSerialsConsistency
            // returns false, so a holder that does not override it takes this branch whenever the
            // quantities differ. The local holder is only assigned once the first two tests pass.
            if (this.holder.getQteInventaire() != null && this.holder.getQteInventaire().compareTo(this.holder.getQteBefore()) != 0 && !(holder = this.holder).checkSerialsConsistency(holder.getQteInventaire())) {
                action = CommonsCore.getResourceString(context, R.string.popup_gestion_serials_list_completer);
                this.holder.getTxtSerials().setLinkTextColor(CommonsCore.getResourceColor(context, R.color.red));
            } else {
                // When the text was clipped, one more entry is dropped to leave room for the
                // appended label.
                if(isClipped){
                    //On supprime le dernier SN valide pour pas que ça depasse.
                    strings.remove(strings.size() - 1);
                    addSerialsToTxt(this.holder.getTxtSerials(), strings);
                    action = CommonsCore.getResourceString(context, R.string.popup_gestion_serials_list_voir_plus);
                }
                this.holder.getTxtSerials().setLinkTextColor(CommonsCore.getResourceColor(context, R.color.blue));
            }
            // The label is only appended in this case; otherwise only the link colour changes.
            if(useNewVersion || isClipped) {
                SpannableString spanTxt = new SpannableString(Html.fromHtml("<b>" + action + "</b>"));
                spanTxt.setSpan(voirSpan, 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.holder.getTxtSerials().append(spanTxt);


                // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
                // highlight hides the press background.
                this.holder.getTxtSerials().setMovementMethod(LinkMovementMethod.getInstance());
                this.holder.getTxtSerials().setHighlightColor(Color.TRANSPARENT);
            }
            // Removed after one full pass so later redraws do not trim the text again.
            this.holder.getTxtSerials().getViewTreeObserver().removeOnPreDrawListener(this);
            return false;
        }

        private void addSerialsToTxt(TextView txt, List<String> strings) {
            txt.setText("");
            for (String s : strings) {
                txt.append(s);
            }
        }

        /**
         * Supplies TxtFiller with the target view, the serials and the quantities its checks need.
         */
        public interface AdapterHolder {
            TextView getTxtSerials();

            List<EditSerialHolder> getSerials();

            BigDecimal getQteBefore();

            BigDecimal getQteInventaire();

            boolean haveGestionSNLot();

            default boolean checkSerialsConsistency(BigDecimal qteInv) {
                return false;
            }
        }
    }

    public interface SerialsHandler {

        boolean changeSerialQuantity(EditSerialHolder editSerialHolder);

        float getSerialsConsistency();

        boolean checkSerialsConsistency();
    }
}
