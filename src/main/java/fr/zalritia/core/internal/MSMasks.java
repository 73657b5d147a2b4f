/*
 * Integer codes that go in Message.what, so that MSHandler.accept can match a message to the
 * handlers whose masks list that code. All values in this class are distinct. The first group runs
 * 1 to 6, and the later groups leave gaps between them.
 */
package fr.zalritia.core.internal;

public class MSMasks {
    public static final int ARCHIVE = 1;
	public static final int PRINTER = 2;
    public static final int AM = 3;
    public static final int PAYMENT_ADDED = 4;
    public static final int STATE_CAISSE = 5;
    public static final int REFRESH_PANIER = 6;

    public static final int NOTIFICATION = 10;
	public static final int EDI = 11;
	public static final int EVENT = 12;
    public static final int FAST_BULK = 13;
	/**
	 * MSDataMessageWrapper puts its CREATED, UPDATED and DELETED values in arg1, not in what.
	 * Sharing the numbers 1 to 3 with ARCHIVE, PRINTER and AM therefore never mixes them up.
	 */
	public static final int DATA = 20;
	/**
	 * RoverCashMessageService.postInfo sends this code, and postToast sends TOAST.
	 */
	public static final int INFO = 21;
	public static final int CCM_QR_CODE = 22;
	public static final int TOAST = 23;
	public static final int PRINTER_EMULATOR = 24;
	public static final int PRINT_WRAPPER = 25;
    public static final int INIT_MONETIC = 26;
    public static final int UPDATE_ARTICLE = 30;
    public static final int IMAGE_ARTICLE = 31;
    public static final int IMAGE_CATEG = 32;
    public static final int BRAND_ADDED = 33;
    public static final int AFFICHEUR = 40;
    public static final int SCO_CALL_VENDEUR = 41;

}
