/*
 * Builds ESC/POS byte commands for generic ticket printers in memory; the class acts as its own
 * PrinterReader. instanciateForPrint must run first: it creates the buffer and writes the reset,
 * France character set and code page commands. The text, alignment, jump, cut and bitmap calls
 * then append to that buffer, and getCommands returns everything collected so far. Bitmaps and
 * barcodes are turned into black/white dot columns and sent as ESC * 24-dot graphics.
 */
package fr.zalritia.core.printer.printers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.utils.PrinterCommands;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import qz.ByteArrayBuilder;

public abstract class LMBBasicTicketPrinter extends LMBAbstractTicketPrinter implements PrinterReader {

	private ByteArrayOutputStream outputStream;

	private static final int barcodeHeightStep = 8;
	private static final int barcodeWidthStep = 0;
	/**
	 * Java's name for code page 858; printLine encodes text with it so that the bytes match the
	 * code page chosen by ESC t 19.
	 */
	private static final Charset CP858 = Charset.forName("IBM00858");

	public LMBBasicTicketPrinter(LMBAbstractTicketPrinter.CONNEXION_TYPE connexion, String deviceName) {
		super(connexion, LMBAbstractTicketPrinter.DEVICE_MARQUE.BASIC, deviceName);
	}
	public LMBBasicTicketPrinter(LMBAbstractTicketPrinter.CONNEXION_TYPE connexion, LMBAbstractTicketPrinter.DEVICE_MARQUE marque, String reference) {
		super(connexion, marque, reference);
	}
	public LMBBasicTicketPrinter(LMBAbstractTicketPrinter.DEVICE_MARQUE marque, PrinterModel model){
		super(marque, model);
	}

	public LMBBasicTicketPrinter(PrinterModel printerModel) {
		super(DEVICE_MARQUE.BASIC, printerModel);
	}

	@Override
	public PrinterDisplayParams.PrinterDefautParams getDefautParams() {
		return new PrinterDisplayParams.BasicPrinterDefautParams();
	}

	@Override
	public int getReaderTitleTextSize() {
		return displayParams.getTitleTextSize();
	}


	/* Abstract Printer Reader*/
	@Override
	public void instanciateForPrint() {
		// A new buffer for each print job; any earlier commands are dropped. printLine, jump,
		// addCut and bitmap output need this to have run, whereas setAlignement returns early if
		// it has not.
		outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(PrinterCommands.RESET_CONFIG);
			outputStream.write(PrinterCommands.SET_INTER_FRANCE);
			outputStream.write(EscPos.init().getBytes());
			outputStream.write(EscPos.textFrance().getBytes());
			// ESC t 19 : page de code 858, celle du texte (accents et €)
			outputStream.write(new byte[]{0x1B, 0x74, 19});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addCut() {
		try {
			// Découpe après avoir laissé un espace accessible par l'utilisateur
			jump(4);
			outputStream.write(EscPos.cutFull().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void printBitmap(Bitmap bitmap) {
		if(bitmap == null) return;
		appendEpsonSlices(bitmap);
	}

	@Override
	public int getReaderTitleWidth() {
		return displayParams.getTitleWidth();
	}

	@Override
	public int getBottomSpace() {
		return displayParams.getBottomSpace();
	}


	@Override
	public void addBarcode(String texte) {
		// Barcode heights and widths come from the display parameters; the bitmap then goes
		// through the same slicing as any other image.
		Bitmap bitmap = BarcodeUtils.createBarCode(texte, BarcodeFormat.CODE_128, displayParams.getBarcodeHeight(), displayParams.getBarcodeWidth());
		printBitmap(bitmap);
	}

	@Override
	public void setAlignement(JsonWrapperReader.TextAlign align) {
		// Any alignment other than LEFT or RIGHT, including null, falls back to center.
		if(outputStream == null) return;
		try {
			if(align == JsonWrapperReader.TextAlign.LEFT){
				outputStream.write(EscPos.textLeft().getBytes());
			}else if (align == JsonWrapperReader.TextAlign.RIGHT){
				outputStream.write(EscPos.textRight().getBytes());
			}else{
				outputStream.write(EscPos.textCenter().getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> styles) {
		try {
			// Characters outside code page 858 are replaced by the charset's replacement byte;
			// each line ends with a single line feed.
			outputStream.write(text.getBytes(CP858));
			outputStream.write('\n');
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void jump(int line) {
		// Emits one line feed per requested line; zero or a negative count writes nothing.
		for(int i = 0; i<line ; i++){
			try {
				outputStream.write("".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream.write('\n');
		}
	}

	public byte[] getCommands(){
		return outputStream.toByteArray();
	}
	/* End Abstract Printer Reader */

	private boolean[] getImageAsBooleanArray(Bitmap bmp) {
		// Flattens the image row by row, so pixel (x, y) is at index y * width + x; slicing relies
		// on this layout.
		int height = bmp.getHeight();
		int width = bmp.getWidth();

		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		boolean[] bpixels = new boolean[pixels.length];

		for (int i = 0, j = 0; i < pixels.length; i++, j++) {
			bpixels[j] = isBlack(pixels[i]);
		}

		return bpixels;
	}

	private boolean isBlack(int pixel) {
		int red = Color.red(pixel);
		int blue = Color.blue(pixel);
		int green = Color.green(pixel);
		int a = Color.alpha(pixel);

		// Weighted luminance with weights 299/587/114: pure red (255,0,0) gives 76, so it prints
		// black; a transparent pixel (alpha 127 or less) is always white.
		int grey = (red * 299 + green * 587 + blue * 114) / 1000;
		return (a > 127 && grey < 127);
	}

	/**
	 * Builds ESC * escpos graphics commands from the bitmap,
	 * in slices of 24 dots, and appends them to the output stream.
	 */
	private void appendEpsonSlices(Bitmap bmp) {
		ByteArrayBuilder array = new ByteArrayBuilder();
		array.append(new byte[]{});
		boolean p[] = getImageAsBooleanArray(bmp);
		// Each pass covers a band of 24 rows. The width is sent as nL = width % 256 and nH = width
		// / 256, so width 300 gives 44 and 1.
		for (int top = 0; top < bmp.getHeight(); top += 24) {
			// ESC *
			array.append(new byte[]{(byte) 0x1B, 0x2A,
					33, // mode
					(byte) (bmp.getWidth() % 256), (byte) (bmp.getWidth() / 256)
			});
			for (int x = 0; x < bmp.getWidth(); x++) {
				// Three bytes per column make up the 24 vertical dots of the band; each byte holds
				// 8 dots, with the top dot in bit 7.
				for (int k = 0; k < 3; ++k) {
					byte slice = 0x00;
					for (int b = 0; b < 8; ++b) {
						// Because top is a multiple of 24, this is pixel row top + 8k + b; for
						// example top=24, k=1, b=2 reads row 34 of column x.
						int i = (((top / 8) + k) * 8 + b) * bmp.getWidth() + x;
						boolean v = false;
						// Rows below the image in its last band fall past the array and print as
						// white, so heights that are not multiples of 24 need no padding.
						if (i < p.length) {
							v = p[i];
						}
						slice |= (byte) ((v ? 1 : 0) << (7 - b));
					}
					array.append(new byte[]{slice});
				}
			}
			array.append(new byte[]{});
		}
		array.append(new byte[]{});
		try {
			outputStream.write(array.getByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getBarcodeHeightStep() {
		return barcodeHeightStep;
	}

	@Override
	public int getBarcodeWidthStep() {
		return barcodeWidthStep;
	}

}
