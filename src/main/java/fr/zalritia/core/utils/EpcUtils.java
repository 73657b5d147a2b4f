package fr.zalritia.core.utils;

import java.math.BigInteger;

/**
 * RFID tags: the EPC (SGTIN-96, 24 hexadecimal digits) read from a tag gives the bar code (EAN-13,
 * or GTIN-14 when it has an indicator digit) of the article it is stuck on.
 */
public final class EpcUtils {
    private static final int SGTIN96_HEADER = 0x30;
    /** Bits of the company prefix for each partition value (the item reference gets 44 minus it). */
    private static final int[] COMPANY_BITS = {40, 37, 34, 30, 27, 24, 20};
    /** Digits of the company prefix for each partition value (item reference: 13 minus it). */
    private static final int[] COMPANY_DIGITS = {12, 11, 10, 9, 8, 7, 6};

    private EpcUtils() {
    }

    /**
     * The EAN of an SGTIN-96 EPC.
     *
     * @throws IllegalArgumentException when the value is not an SGTIN-96 EPC
     */
    public static String getEAN(String epc) {
        if (epc == null) {
            throw new IllegalArgumentException("EPC vide");
        }
        String hex = epc.trim();
        if (!hex.matches("[0-9a-fA-F]{24}")) {
            throw new IllegalArgumentException("EPC invalide : " + epc);
        }
        BigInteger bits = new BigInteger(hex, 16);
        int header = bits.shiftRight(88).intValue() & 0xFF;
        if (header != SGTIN96_HEADER) {
            throw new IllegalArgumentException("EPC non SGTIN-96 : " + epc);
        }
        int partition = bits.shiftRight(82).intValue() & 0x7;
        if (partition >= COMPANY_BITS.length) {
            throw new IllegalArgumentException("Partition invalide : " + partition);
        }
        int companyBits = COMPANY_BITS[partition];
        int itemBits = 44 - companyBits;
        BigInteger gtinBits = bits.shiftRight(38).and(BigInteger.ONE.shiftLeft(44).subtract(BigInteger.ONE));
        long company = gtinBits.shiftRight(itemBits).longValue();
        long item = gtinBits.and(BigInteger.ONE.shiftLeft(itemBits).subtract(BigInteger.ONE)).longValue();
        int companyDigits = COMPANY_DIGITS[partition];
        String companyStr = pad(company, companyDigits);
        String itemStr = pad(item, 13 - companyDigits);
        // The item reference starts with the indicator digit of the GTIN-14.
        String indicator = itemStr.substring(0, 1);
        String body = indicator + companyStr + itemStr.substring(1);
        String gtin14 = body + checkDigit(body);
        return gtin14.startsWith("0") ? gtin14.substring(1) : gtin14;
    }

    private static String pad(long value, int digits) {
        String s = Long.toString(value);
        StringBuilder builder = new StringBuilder();
        for (int i = s.length(); i < digits; i++) {
            builder.append('0');
        }
        return builder.append(s).toString();
    }

    /** GS1 check digit of the digits (weights 3 and 1 from the right). */
    public static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += (i % 2 == 0) ? d * 3 : d;
        }
        return (10 - sum % 10) % 10;
    }
}
