/*
 * Prints an article label as one bitmap, followed by a cut. The bitmap is as wide as the barcode
 * matrix and twice as tall. The upper half holds the article name, the TTC price and the
 * reference, and the lower half holds the barcode, with the code text drawn over a blank gap at
 * its foot. The document reference is the barcode string.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;

import java.util.Hashtable;

public class EtiquetteArticleWrapper extends LMBWrapper {

    private final String codeBarre;
    private final LMBArticle article;

    public EtiquetteArticleWrapper(String codeBarre, LMBArticle article){
        this.codeBarre = codeBarre;
        this.article = article;
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(1, -1, "INFO_PRIX-ARTICLE");
        jsonWrapper.addBitmap(generateBitmapEtiquette());
        jsonWrapper.addCut();

        jsonWrapper.end();

    }

    @Override
    public String getRefDoc() {
        return codeBarre;
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.ETIQUETTE_ARTICLE;
    }


    private Bitmap generateBitmapEtiquette(){
        Paint pTextSmall = new Paint();

        // Text size 16 gives the name baseline at y 15 and the price/reference baseline at y 45.
        float textSizeBig = 16;
        pTextSmall.setTextSize(textSizeBig);
        pTextSmall.setTypeface(Typeface.DEFAULT);
        TextPaint mTextPaint = new TextPaint(pTextSmall);
        mTextPaint.setColor(Color.BLACK);


        BarcodeFormat format = BarcodeFormat.CODE_128;
        int mWidth = 300;
        int mHeight = 60;
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        BitMatrix result = BarcodeUtils.getBitMatrix(codeBarre, format, mHeight, mWidth);

        int originalWidth = result.getWidth();
        int originalHeight = result.getHeight();


        // With a 300 by 60 matrix the bitmap is 300 by 120, and the barcode starts at y 60.
        Bitmap outputMap = Bitmap.createBitmap(originalWidth, originalHeight * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(outputMap);
        c.drawColor(Color.WHITE);


        Rect bare = new Rect();
        pTextSmall.getTextBounds(codeBarre, 0, codeBarre.length(), bare);
        int mTextHeight = bare.height();
        int mTextWidth = bare.width();
        // Horizontal start that centres the code text. For a 300-wide bitmap and 100-wide text it
        // is 100.
        float xSpot = (outputMap.getWidth() - mTextWidth) / 2f;

        // Barcode drawn in the lower half, leaving a blank area behind the code text
        for (int y = 0; y < originalHeight; y++) {
            for (int x = 0; x < originalWidth; x++) {
                // Skips barcode pixels within 5 px of the text box horizontally and in the bottom
                // text-height-plus-5 rows, leaving a white patch for the text. In the 100-wide
                // example the gap runs from x 95 to 205.
                if ((x < xSpot - 5 || x > xSpot + 5 + mTextWidth) || y < originalHeight - mTextHeight - 5) {
                    outputMap.setPixel(x, y + originalHeight, result.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }




        c.drawText(article.getLibelle(), 0, 15, mTextPaint);



        String price = LMBPriceDisplay.getDisplayablePriceWithSymboleDevise(article.getPuTTC()) + " TTC";
        c.drawText(price, 0, 45, mTextPaint);



        Rect refRect = new Rect();
        pTextSmall.getTextBounds(article.getReference1(), 0, article.getReference1().length(), refRect);
        // Right-aligns the reference 5 px from the right edge, on the same baseline as the price.
        c.drawText(article.getReference1(), originalWidth - refRect.width() - 5, 45, mTextPaint);



        // Baseline 120 is the bottom edge of the bitmap when the matrix is 60 high, so the text
        // lands in the white patch.
        c.drawText(codeBarre, (originalWidth - mTextWidth) / 2f, 120, mTextPaint);


        return outputMap;
    }
}
