/*
 * Turns each kind of display action into a PNG image of white text on disk, which subclasses then
 * deliver to a customer-facing screen. generateFileToSend picks a builder by the action's runtime
 * type. Most builders join a label and a formatted price as two newline-separated lines.
 * createTextImage then renders that text using the size, width and spacing each subclass fixes in
 * its constructor. Every image goes to the same path in the app's external folder, so each call
 * replaces the previous image.
 */
package fr.zalritia.core.printer.displayer.sunmi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.DisplayUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public abstract class LMBSunmiDisplayer extends LMBDisplayer {

    /**
     * These three values are passed straight to BitmapUtils.createBitmapFromText: 150, 2000 and 2
     * for the dual screen, and 10, 128 and 2 for the T2 mini.
     */
    private int textSize;
    private int maxWidth;
    private int spaceMulti;

    public LMBSunmiDisplayer(int lineLenght, int textSize, int maxWidth, int spaceMulti) {
        super(lineLenght);
        this.textSize = textSize;
        this.maxWidth = maxWidth;
        this.spaceMulti = spaceMulti;
    }

	/**
	 * Dispatches on the action's concrete type. A null or unhandled action is logged and yields
	 * null, so callers must cope with a null file.
	 */
	protected File generateFileToSend(DisplayAction action){
        if(action instanceof DisplayAction.DisplayActionDocument){
            return generateDocFile(((DisplayAction.DisplayActionDocument) action).document);
        } else if(action instanceof DisplayAction.DisplayActionText){
            return createTextImage(((DisplayAction.DisplayActionText) action).text);
        } else if(action instanceof DisplayAction.DisplayActionArticle){
            return generateArticleFile(((DisplayAction.DisplayActionArticle) action).article);
        } else if(action instanceof DisplayAction.DisplayActionReglementAdded){
            return generatePaymentFile(((DisplayAction.DisplayActionReglementAdded) action).reglement);
        } else if(action instanceof DisplayAction.DisplayActionReglementShow){
            // Showing a payment mode renders only its label, on one line with no price.
            return createTextImage(((DisplayAction.DisplayActionReglementShow) action).reglementMode.getLibelle());
        } else if(action instanceof DisplayAction.DisplayActionDocLine){
            return generateDocLinefile(((DisplayAction.DisplayActionDocLine)action).docLine);
        } else if (action instanceof DisplayAction.DisplayActionArticleAndQte) {
            return generateArticleAndQteFile(((DisplayAction.DisplayActionArticleAndQte) action).article, ((DisplayAction.DisplayActionArticleAndQte) action).qte);
        }
        Log_Dev.printers.e(LMBSunmiDisplayer.class, "generateFileToSend", action == null ? "action null" : action.getClass().getSimpleName());
        return null;
	}

    protected File generateArticleFile(LMBArticle article) {
        return createTextImage(
                getOnTwoLines(
                        article.getLibelle(),
                        LMBPriceDisplay.getDisplayablePriceWithDevise(article.getCurrentPrice())
                )
        );
    }

    /**
     * qte is a float, so string concatenation prints it with a decimal part: 2 becomes "2.0x "
     * followed by the label. The price is the current price times new BigDecimal(qte), which takes
     * the float's exact binary value.
     */
    protected File generateArticleAndQteFile(LMBArticle article, float qte) {
        return createTextImage(
                getOnTwoLines(
                        qte + "x " + article.getLibelle(),
                        LMBPriceDisplay.getDisplayablePriceWithDevise(article.getCurrentPrice().multiply(new BigDecimal(qte)))
                )
        );
    }

    /**
     * DocumentUtils picks the label from four facts: whether any payment exists, whether the
     * document is paid, the sign of the amount still to pay, and whether it is a return. The
     * amount itself is shown as an absolute value, so only the label carries its sign.
     */
    protected File generateDocFile(LMDocument document) {
        Reglements reglements = document.getReglements();
        BigDecimal value = reglements.getToPayValue();
        return createTextImage(
                getOnTwoLines(
                        DocumentUtils.getEncaissementLabel(CommonsCore.getContext(), reglements.getList().isEmpty(), document.isPaid(), Reglements.isPositive(value), document.isRetour()),
                        LMBPriceDisplay.getDisplayablePriceWithDevise(Reglements.absolute(value))
                )
        );
    }

    private File generatePaymentFile(Reglement reglement) {
        return createTextImage(
                getOnTwoLines(
                        reglement.getLibelle(),
                        LMBPriceDisplay.getDisplayablePriceWithDevise(reglement.getAmount())
                )
        );
    }

    /**
     * The quantity is cut to an int for the label, but the price uses the full quantity. A line of
     * 1.5 at 4.00 TTC reads "1x" with a price of 6.00.
     */
    private File generateDocLinefile(LMBDocLineStandard docLine) {
        return createTextImage(
                getOnTwoLines(
                        docLine.getQuantity().intValue() + "x " + docLine.getArticle().getLibelle(),
                        LMBPriceDisplay.getDisplayablePriceWithDevise(docLine.getPuTtc().multiply(docLine.getQuantity()))
                )
        );
    }

    private String getOnTwoLines(String str1, String str2) {
        return str1 + "\n" + str2;
    }

    private File generateEndingMessageFile(Context context){
        return createTextImage(
                DisplayUtils.formatForDisplayer(CommonsCore.getResourceString(context, R.string.vente_ended_no_excalamation), lineLenght)
        );
    }


    private File createTextImage(String text) {
        // The fixed file name means each call overwrites the image of the previous action.
        // Deleting first keeps a stale image from being returned when the file cannot be reopened.
        File dest = new File(AppFileStorage.getAppExternalFolderPath() + File.separator + "sunmidisplay.png");
        if(dest.exists()){
            dest.delete();
        }

        Bitmap bmp = BitmapUtils.createBitmapFromText(
                text,
                Typeface.DEFAULT,
                textSize,
                maxWidth,
                0,
                Color.WHITE,
                spaceMulti,
                false
        );

        // I/O errors are only printed, not rethrown. dest is returned either way, so callers learn
        // of a failure only when they read the file.
        try {
            FileOutputStream out = new FileOutputStream(dest);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dest;
    }

}
