package com.alnolix.fr.jc3api.concert;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiC3RspnExt;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Concert Response class.
 */
public class JC3ApiConcertRspn implements JC3ApiConstants, JC3ApiConcertConstants {

    protected String cIND_;

    protected String cMODE_;

    protected byte[] buffer_;

    /**
     * The buffer stays null here, so the first getBuffer() call allocates one sized from cIND and
     * cMODE and filled with spaces.
     */
    public JC3ApiConcertRspn(String cIND, String cMODE) {

        this.cIND_ = cIND;
        this.cMODE_ = cMODE;

        this.buffer_ = null; // allocated lazily by getBuffer()

    }

    public JC3ApiConcertRspn(String cIND, String cMODE, byte[] buffer)
            throws IllegalArgumentException {

        this.cIND_ = cIND;
        this.cMODE_ = cMODE;

        // setBuffer checks the length through getConcertRspnSize(), which reads cIND_ and cMODE_,
        // so both must be assigned before this call.
        this.setBuffer(buffer);

    }

    /**
     * Returns null for a null response. Otherwise it maps STAT to a C3 error and response code and
     * MODE to a C3 card type. STAT and MODE are read from the buffer, so a response with no buffer
     * yet reads them as spaces and takes the unknown branches.
     */
    public static JC3ApiC3Rspn toC3Rspn(boolean isRspnExt,
            JC3ApiConcertRspn concertRspn, String cTermNum, Logger log) {

        if (concertRspn == null) {
            return null;
        }

        JC3ApiC3Rspn c3Rspn = null;
        if (!isRspnExt) {
            c3Rspn = new JC3ApiC3Rspn();
        } else {
            c3Rspn = new JC3ApiC3RspnExt();
        }

        c3Rspn.setcTermNum(cTermNum);

        // A blank or non-numeric MNT, such as the spaces of a fresh buffer, gives a zero amount
        // instead of a parse failure. Eight digits always fit in a long.
        if (JC3ApiUtils.isN(concertRspn.getMNT())) {
            c3Rspn.setcAmount(JC3ApiUtils.formatN12l(Long.parseLong(concertRspn
                    .getMNT())));
        } else {
            c3Rspn.setcAmount(JC3ApiUtils.formatN12l(0));
        }

        c3Rspn.setcCurrencyCode(concertRspn.getDEV());

        c3Rspn.setcTicketAvailable(false);

        // getREP() is null unless cIND is "1", so card data is copied only when the REP zone
        // exists.
        if (concertRspn.getREP() != null) {
            String yyy = concertRspn.getREP().trim();
            // MODE "C" means REP holds a CMC7 line. Otherwise a '=' marks ISO2 track data, and
            // anything else is taken as a PAN.
            if (concertRspn.getMODE().equals("C")) {
                c3Rspn.setcCmc7(yyy);
            } else if (yyy.indexOf("=") != -1) {
                c3Rspn.setcIso2(yyy);
            } else {
                c3Rspn.setcPan(yyy);
            }
        }

        c3Rspn.setcPisteK(concertRspn.getSTAT());

        // STAT 0, 1, 3 and 9 keep error "0000" and set no response code. STAT 3 only sets the
        // forcing type.
        String c3ErrorStr = "0000";
        String responseCode = null;
        if (concertRspn.getSTAT().equals("0")) {
        } else if (concertRspn.getSTAT().equals("1")) {
            // Refus carte: no error code set
        } else if (concertRspn.getSTAT().equals("2")) { // Annulation
            responseCode = "0002";
            c3ErrorStr = "0311";
        } else if (concertRspn.getSTAT().equals("3")) { // Forcee ordre serveur
            c3Rspn
                    .setcTypeForcageEnum(C3TransactionConditions.C3_TRANSCONDITION_FORCED_AFTER_BANK_CALL);
        } else if (concertRspn.getSTAT().equals("4")) { // Ds/Erreur Liaison
            c3ErrorStr = "0311";
            responseCode = "0004";
        } else if (concertRspn.getSTAT().equals("5")) { // Ds/Erreur Host
            c3ErrorStr = "0311";
            responseCode = "0004";
        } else if (concertRspn.getSTAT().equals("6")) { // Ds/Erreur Carte
            c3ErrorStr = "0310";
            responseCode = "0017";
        } else if (concertRspn.getSTAT().equals("7")) { // Ds/Erreur Carte
            c3ErrorStr = "0311";
            responseCode = "0004";
        } else if (concertRspn.getSTAT().equals("8")) { // Check serveur
            c3ErrorStr = "0311";
            responseCode = "0014";
        } else if (concertRspn.getSTAT().equals("9")) { // Redirection Host
        } else if (concertRspn.getSTAT().equals("I")) {
            c3ErrorStr = "0311";
            responseCode = "0014";
        } else {
            log.warn("Unknown STAT " + concertRspn.getSTAT());
            c3ErrorStr = "0311";
            responseCode = "0004";
        }
        c3Rspn.setcC3ErrorStr(c3ErrorStr);
        // The response code is set only when a STAT branch chose one. Otherwise c3Rspn keeps its
        // own value.
        if (responseCode != null) {
            c3Rspn.setcResponseCodeStr(responseCode);
        }

        c3Rspn.setcSSCarte(concertRspn.getMODE()); // raw card type (MODE)
        if (concertRspn.getMODE().equals("0")) { // TMR Inconnu
            c3Rspn.setcCardType("0");
        } else if (concertRspn.getMODE().equals("1")) { // TMR Chequier
            c3Rspn.setcCardType("T");
        } else if (concertRspn.getMODE().equals("2")) { // TMR Autres
            c3Rspn.setcCardType("6");
        } else if (concertRspn.getMODE().equals("3")) { // TMR Bam
            c3Rspn.setcCardType("8");
        } else if (concertRspn.getMODE().equals("4")) { // TMR Saisie
            c3Rspn.setcCardType("8");
        } else if (concertRspn.getMODE().equals("5")) { // JAVA Paiement
            c3Rspn.setcCardType("2");
        } else if (concertRspn.getMODE().equals("6")) { // JAVA ProcSav
            c3Rspn.setcCardType("7");
        } else if (concertRspn.getMODE().equals("7")) { // JAVA TMRVIR
            c3Rspn.setcCardType("3");
        } else if (concertRspn.getMODE().equals("8")) { // JAVA TMRCB
            c3Rspn.setcCardType("9");
        } else if (concertRspn.getMODE().equals("9")) { // JAVA Ecole
            c3Rspn.setcCardType("D");
        } else if (concertRspn.getMODE().equals("A")) { // SEP Paiement
            c3Rspn.setcCardType("p");
        } else if (concertRspn.getMODE().equals("C")) { // TMR Cheque
            c3Rspn.setcCardType("N");
        } else if (concertRspn.getMODE().equals("F")) { // TMR Fidelite
            c3Rspn.setcCardType("f");
        } else if (concertRspn.getMODE().equals("O")) { // Cheque manuel pour
            // Concert
            c3Rspn.setcCardType("S");
        } else if (concertRspn.getMODE().equals("U")) { // TMR Chequier US
            c3Rspn.setcCardType("m");
        } else {
            // An unknown MODE gets the same card type as MODE "0".
            log.warn("Unknown MODE " + concertRspn.getMODE());
            c3Rspn.setcCardType("0");
        }

        return c3Rspn;

    }

    /**
     * Size is the REP zone, then 15 fixed bytes (ECR 2, STAT 1, MNT 8, MODE 1, DEV 3), then PRIV.
     * For example cIND "1" and cMODE "P" give 55+15+50 = 120, and cIND "0" with any other mode
     * gives 0+15+10 = 25.
     */
    public static int getConcertRspnSize(String cIND, String cMODE) {

        return getConcertRspnRepSize(cIND)
                + 15
                + getConcertRspnPrivSize(cMODE);

    }

    protected static int getConcertRspnRepSize(String cIND) {

        // Only "1" enables the 55-byte REP zone. cIND must not be null.
        return cIND.equals("1") ? 55
                : 0;

    }

    protected static int getConcertRspnPrivSize(String cMODE) {

        // note: using mode 'P' for private shop card
        return cMODE.equals("P") ? 50
                : 10;

    }

    public int getConcertRspnSize() {
        return getConcertRspnSize(cIND_, cMODE_);
    }

    protected int getConcertRspnRepSize() {
        return getConcertRspnRepSize(cIND_);
    }

    protected int getConcertRspnPrivSize() {
        return getConcertRspnPrivSize(cMODE_);
    }

    /**
     * Fields never written read back as spaces because of the fill below.
     */
    public byte[] getBuffer() {

        if (buffer_ == null) {

            buffer_ = new byte[getConcertRspnSize()];

            Arrays.fill(buffer_, (byte) 0x20 /* ascii white space */);

        }

        return buffer_;

    }

    protected void setBuffer(byte[] buffer) throws IllegalArgumentException {

        // The length must match exactly. A 25-byte buffer is rejected when cIND is "1", because 80
        // is expected. A null buffer fails here with NullPointerException.
        if (buffer.length != getConcertRspnSize()) {
            throw new IllegalArgumentException("Bad Concert Response length "
                    + buffer.length + " (expecting " + getConcertRspnSize()
                    + ")");
        }

        buffer_ = JC3ApiUtils.nonAscii2Space(buffer);

    }

    /**
     * Returns null only when the encoding is unsupported.
     */
    protected String getField(int offset, int len) {

        try {
            return JC3ApiUtils.bytes2String(getBuffer(), offset, len);
        } catch (UnsupportedEncodingException e) { // this should never occur
        }

        return null;

    }

    protected void setField(String string, int offset, int len) {

        // A null value leaves the field unchanged.
        if (string == null) {
            return;
        }

        try {
            setFieldBin(JC3ApiUtils.string2Bytes(string), offset, len);
        } catch (UnsupportedEncodingException e) { // this should never occur
        }

    }

    /**
     * This copies at most len bytes, fewer when the value is shorter, and clips at the end of the
     * buffer. Bytes of the field past the value keep their old content. Writing "5" as MNT (offset
     * 3, len 8) changes only offset 3, so callers must pass values already padded to the field
     * width.
     */
    protected void setFieldBin(byte[] bytes, int offset, int len) {

        if (bytes == null) {
            return;
        }

        byte[] buffer = getBuffer();

        if (bytes.length < len) {
            len = bytes.length;
        }

        System.arraycopy(bytes, 0, buffer, offset, (len > (buffer.length - offset)) ? (buffer.length - offset)
                : len);

    }

    public static byte[] toBuffer(JC3ApiConcertRspn rspn) {

        return rspn.getBuffer();

    }

    // accessors

    // X(2) - C3 MZ compatibility
    // 0 - 2
    public String getECR() {
        return getField(0, 2);
    }

    public void setECR(String ECR) {
        setField(ECR, 0, 2);
    }

    // 2 - 1
    // X - Code reponse
    // 0 - Validation carte
    // 1 - Refus carte
    // 2 - Annulation
    // 3 - Forcee ordre serveur
    // 4 - Ds/Erreur Liaison
    // 5 - Ds/Erreur Host
    // 6 - Ds/Erreur Carte
    // 7 - Ds/Erreur Carte
    // 8 - Check serveur
    // 9 - Redirection serveur
    // A - forcage serveur autorisation de paiement
    // F - Paiement partiel
    // J - Autorisation de procede savre
    // P - Paiement
    // S - Visibilite ok
    // U - Procede non autorise ou inconnu
    // note: the following STAT's are used internally:
    // V - Visibilite et forcee serveur
    // J - Visibilite ok / Autorisation Procede Savre
    public String getSTAT() {
        return getField(2, 1);
    }

    public void setSTAT(String STAT) {
        setField(STAT, 2, 1);
    }

    // 3 - 8
    // N - Montant transaction (8.2 positionne a droite)
    public String getMNT() {
        return getField(3, 8);
    }

    public void setMNT(String MNT) {
        setField(MNT, 3, 8);
    }

    // 11 - 1
    // X - Mode de saisie
    // 0 - TMR Inconnu - Carte refusee (Aucune carte n'a ete detectee)
    // 1 - TMR Chequier (Piste ou Saisie)
    // 2 - TMR Autres (Piste ou Saisie)
    // 3 - TMR Bam (Piste ou Saisie)
    // 4 - TMR saisie visibilite partielle
    // 5 - JAVA Paiement
    // 6 - JAVA ProcSav
    // 7 - JAVA TMRVIR
    // 8 - JAVA TMRCB
    // 9 - JAVA Ecole
    // C - TMR Cheque
    // F - TMR Fidelite
    // U - TMR Chequier Etats Unis
    // X - TMR Carte flash (L'ancienne Bam a ete effacee de la memoire)
    public String getMODE() {
        return getField(11, 1);
    }

    public void setMODE(String MODE) {
        setField(MODE, 11, 1);
    }

    // 12 - 0 or 55
    // X / N - Zone de complement du mode de saisie (ISO2 ou CMC7 en fonction
    // de La valeur de MODE)
    public String getREP() {
        // REP exists only when cIND is "1", and spans offsets 12 to 66.
        return (getConcertRspnRepSize() > 0) ? getField(12, getConcertRspnRepSize())
                : null;
    }

    public void setREP(String REP) {
        // When there is no REP zone the value is silently dropped.
        if (getConcertRspnRepSize() > 0) {
            setField(REP, 12,
                    getConcertRspnRepSize());
        }
    }

    // 12 + <REP>
    // N(3) - Code devise
    public String getDEV() {
        // DEV is at offset 12 without REP and at 67 with it.
        return getField(getConcertRspnRepSize() + 12, 3);
    }

    public void setDEV(String DEV) {
        setField(DEV, getConcertRspnRepSize() + 12, 3);
    }

    // 15 + <REP>
    // X - Zone privee sur 10 ou 50 car.
    public String getPRIV() {
        // PRIV starts at 15 or 70 and is 10 bytes long, or 50 for mode "P".
        return getField(getConcertRspnRepSize() + 15, getConcertRspnPrivSize());
    }

    public void setPRIV(String PRIV) {
        setField(PRIV, getConcertRspnRepSize() + 15, getConcertRspnPrivSize());
    }

}
