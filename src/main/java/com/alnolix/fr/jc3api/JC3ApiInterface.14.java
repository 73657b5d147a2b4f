package com.alnolix.fr.jc3api;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Every VAS method in this class only fixes the service, operation and entry mode, and places its
 * arguments in the right slots. The request itself is built and sent by processC3VasOperation, or
 * by the enable and disable methods. Error results that never reach the host come from
 * buildC3RspnInternalError.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {
    /**
     * Logger
     */
    protected Logger logger_ = null;
    /**
     * PROCESS C3 VAS GIFTCARD REFUND
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardRefund(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String nFU1Amount, String nFU2Amount) {

        // Arguments to processC3VasOperation are positional and mostly String. After the amount
        // they are: agent transaction ID, host transaction ID, original transaction ID, PAN,
        // expiry date, CVV, track 2, two slots that every method here leaves null, the two
        // pre-paid amounts, and the additional data list. Moving a value by one slot still
        // compiles but sends it in the wrong field. This refund has entry mode NONE, so every card
        // data slot stays null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD REFUND WITH PAN (MANUAL ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param szPan       PAN
     * @param expDate     Card expiry date
     * @param cvv         Card verification value
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardRefundPan(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String szPan, String expDate,
            String cvv, String nFU1Amount, String nFU2Amount) {

        // Manual entry fills the PAN, expiry date and CVV slots. Track 2 stays null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_MANUAL,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            szPan,
            expDate,
            cvv,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD REFUND WITH TRACK2 (SWIPE ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param cardTrack2  Track 2 raw data
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardRefundIso2(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String cardTrack2, String nFU1Amount, String nFU2Amount) {

        // Swipe entry fills only the track 2 slot. The PAN, expiry and CVV slots stay null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            cardTrack2,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD CANCELLATION
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param saleTrsId   Agent transaction ID of the operation to cancel
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardCancellation(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String nFU1Amount, String nFU2Amount) {

        // A cancellation puts saleTrsId in the original transaction ID slot. That slot is the only
        // thing linking it to the operation being voided.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD CANCELLATION WITH PAN (MANUAL ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param saleTrsId   Agent transaction ID of the operation to cancel
     * @param szPan       PAN
     * @param expDate     Card expiry date
     * @param cvv         Card verification value
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardCancellationPan(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String szPan,
            String expDate, String cvv, String nFU1Amount, String nFU2Amount) {

        // This is a manual-entry cancellation. saleTrsId goes in the original transaction slot,
        // and the PAN, expiry date and CVV go in the card data slots that follow it.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_MANUAL,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            szPan,
            expDate,
            cvv,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD CANCELLATION WITH TRACK2 (SWIPE ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param saleTrsId   Agent transaction ID of the operation to cancel
     * @param cardTrack2  Track 2 raw data
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardCancellationIso2(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String cardTrack2,
            String nFU1Amount, String nFU2Amount) {

        // This is a swipe cancellation. saleTrsId goes in the original transaction slot and track
        // 2 in its own slot. The manual-entry slots stay null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            cardTrack2,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD RELOAD
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardReload(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String nFU1Amount, String nFU2Amount) {

        // A reload has entry mode NONE with no card data. It differs from the plain refund only in
        // the operation constant.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_RELOAD,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD RELOAD WITH PAN (MANUAL ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param szPan       PAN
     * @param expDate     Card expiry date
     * @param cvv         Card verification value
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardReloadPan(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String szPan, String expDate,
            String cvv, String nFU1Amount, String nFU2Amount) {

        // This is a manual-entry reload. The PAN, expiry date and CVV fill the same slots as in
        // the manual refund.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_RELOAD,
            VasEntryModes.VAS_ENTRYMODE_MANUAL,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            szPan,
            expDate,
            cvv,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD RELOAD WITH TRACK2 (SWIPE ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param cardTrack2  Track 2 raw data
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardReloadIso2(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String cardTrack2, String nFU1Amount, String nFU2Amount) {

        // This is a swipe reload. Only the track 2 slot carries card data.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_RELOAD,
            VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            cardTrack2,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS COUPONING IMMEDIAT DISCOUNT
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param barCode     Coupon bar code
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCouponingImmediateDiscount(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String barCode, String nFU1Amount, String nFU2Amount) {

        // The bar code is nested two deep. It is wrapped in the support-identifier tag, and that
        // result becomes the value of the application-specific tag. Keep this order so the host
        // finds the identifier inside the application-specific data.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_COUPONING,
            VasOperations.VAS_OPERATION_IMMEDIATE_DISCOUNT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS COUPONING DEFFERED DISCOUNT
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param barCode     Coupon bar code
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCouponingDeferredDiscount(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String barCode, String nFU1Amount, String nFU2Amount) {

        // The bar code uses the same two-level wrapping as the immediate discount. Only the
        // operation differs between the two coupon methods.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_COUPONING,
            VasOperations.VAS_OPERATION_DEFERRED_DISCOUNT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS CHARITY ENABLE
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityEnable(String cardAuthor, String cardTerId, String transId,
            String hostTransId) {

        // Enabling a service takes no amount, pre-paid amounts or card data. Only the service and
        // the merchant, terminal and transaction identifiers are passed on.
        return processC3VasServiceEnable(
             VasServices.VAS_SERVICE_CHARITY,
             cardAuthor,
             cardTerId,
             transId,
             hostTransId);
    }

    /**
     * PROCESS C3 VAS CHARITY DISABLE
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityDisable(String cardAuthor, String cardTerId, String transId,
            String hostTransId) {

        // Disabling a service is the counterpart of enabling it and takes the same identifiers.
        return processC3VasServiceDisable(
             VasServices.VAS_SERVICE_CHARITY,
             cardAuthor,
             cardTerId,
             transId,
             hostTransId);
    }

    /**
     * PROCESS C3 VAS CHARITY DEBIT
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param donationAmt  Number of cents for the donation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityDebit(String cardAuthor, String cardTerId, long cardAmount,
            long donationAmt, String transId, String hostTransId, String nFU1Amount, String nFU2Amount) {

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // The donation amount is sent in its own tag, separate from cardAmount. It is formatted
        // before being added, so the raw long is never placed in the tag.
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT, JC3ApiUtils.formatN12l(donationAmt)));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_CHARITY,
            VasOperations.VAS_OPERATION_DEBIT,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS CHARITY CANCELLATION
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param donationAmt  Number of cents for the donation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param saleTrsId    Agent transaction ID of the operation to cancel
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityCancellation(String cardAuthor, String cardTerId, long cardAmount,
            long donationAmt, String transId, String hostTransId, String saleTrsId, String nFU1Amount,
            String nFU2Amount) {

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // The cancellation repeats the donation amount alongside saleTrsId. The voided operation
        // is described by both its reference and its donation.
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT, JC3ApiUtils.formatN12l(donationAmt)));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_CHARITY,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS CHARITY DUPLICATA
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param hostTransId  Host transaction ID
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityDuplicata(String cardAuthor, String cardTerId, String hostTransId,
            String nFU1Amount, String nFU2Amount) {

        // A duplicata has a fixed amount of 0 and a fixed agent transaction ID "000". Callers
        // cannot supply either value. The host transaction ID is the only caller-given reference
        // passed along.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_CHARITY,
            VasOperations.VAS_OPERATION_DUPLICATA,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            0L, // amount 0 for duplicate
            "000",
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFT CHEQUE DEBIT
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param barCode      Cheque bar code
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftChequeDebit(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String barCode, String nFU1Amount, String nFU2Amount) {

        // The cheque bar code is wrapped the same way as the coupon bar codes. The inner
        // support-identifier tag goes inside the application-specific tag.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCHEQUE,
            VasOperations.VAS_OPERATION_DEBIT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS GIFT CHEQUE CANCELLATION
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param saleTrsId    Agent transaction ID of the operation to cancel
     * @param barCode      Cheque bar code
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftChequeCancellation(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String barCode, String nFU1Amount,
            String nFU2Amount) {

        // A cheque cancellation sends the bar code as well as saleTrsId. The host therefore
        // receives both the scanned cheque and the reference of the debit being voided.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCHEQUE,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet debit using barcode/QRcode scanned by terminal
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param qrCodeData   QR code data
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayDebit(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String qrCodeData, String nFU1Amount, String nFU2Amount) {

        // The QR data is wrapped in the support-identifier tag inside the application-specific
        // tag. Unlike the wallet-selecting overload, a null qrCodeData does not switch the entry
        // mode to NONE; EAN128 is always sent.
        String tlvTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, qrCodeData);
        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tlvTag));

        // The service is always the generic QR Code Wallet service, so this method never reaches
        // an APM Hub service. Use the overload that takes a VasQRCodeWallets value for those.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_DEBIT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet debit using barcode/QRcode scanned by terminal
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param qrCodeData   QR code data
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletDebit(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String qrCodeData, String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay method. Any change to that method, or an
        // override of it in a subclass, also changes this non-deprecated entry point.
        return processC3VasAlipayDebit(cardAuthor, cardTerId, cardAmount, transId, hostTransId, qrCodeData, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet debit using barcode/QRcode scanned by terminal
     *
     * @param vasWalletId  VAS QR Code Wallet
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param qrCodeData   QR code data
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletDebit(VasQRCodeWallets vasWalletId,
            String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String qrCodeData, String nFU1Amount, String nFU2Amount) {

        // Route to VAS QR Code Wallet service
        JC3ApiConstants.VasServices vasService = null;
        // Only the wallet constants listed here get a service. The first five share the generic QR
        // Code Wallet service; each APM Hub wallet has its own service. Any other constant skips
        // every case and leaves vasService null, which the next check rejects. A null vasWalletId
        // throws NullPointerException at this switch, because Java cannot switch on a null enum.
        switch (vasWalletId) {

          case VAS_QRCODE_WALLET_ALIPAY:
          case VAS_QRCODE_WALLET_WECHAT:
          case VAS_QRCODE_WALLET_LYFPAY:
          case VAS_QRCODE_WALLET_CHEQUE_MODA:
          case VAS_QRCODE_WALLET_ANCV_CVCO:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET;
            break;

          // APM Hub
          case VAS_QRCODE_WALLET_HUB_PAYCONIQ:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_PAYCONIQ;
            break;
          case VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_ALIPAY_PLUS;
            break;
          case VAS_QRCODE_WALLET_HUB_WECHAT:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_WECHAT;
            break;
        }

        // Route found ?
        if (vasService == null) {
            // Reached only for a wallet constant that no case handles. The request is refused with
            // an invalid-parameter error before anything is sent. This line needs logger_ to have
            // been assigned.
            logger_.error("Cannot route VAS QR Code Wallet `"+vasWalletId.getLabel()+"' to VAS service");
            return buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // Entry mode
        JC3ApiConstants.VasEntryModes entryMode;
        List<JC3ApiC3TagValue> addData;
        // A null qrCodeData means no scan data travels with the debit: entry mode becomes NONE and
        // no additional data list is passed. An empty string is not null, so it still takes the
        // EAN128 branch and sends an empty identifier.
        if (qrCodeData == null) {
            entryMode = JC3ApiConstants.VasEntryModes.VAS_ENTRYMODE_NONE;
            addData = null;
        }
        else {
            entryMode = JC3ApiConstants.VasEntryModes.VAS_ENTRYMODE_EAN128;
            // The scanned data is nested. It is first wrapped in the support-identifier tag, and
            // that whole string becomes the value of the application-specific tag. Building the
            // outer tag around the raw data would drop the support-identifier layer.
            String tlvTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, qrCodeData);
            addData = new ArrayList<>();
            addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tlvTag));
        }

        // Execute
        return processC3VasOperation(
            vasService,
            JC3ApiConstants.VasOperations.VAS_OPERATION_DEBIT,
            entryMode,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,   // original transaction ID
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet refund with original transaction ID of the initial debit
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                  String transId, String hostTransId,
                                                  String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // The original wallet transaction ID goes in the original transaction ID slot, and no
        // additional data is sent. Passing a null original host number to the other overload sends
        // the same request.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * Process a VAS QR Code Wallet refund with original transaction ID of the initial debit.
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                       String transId, String hostTransId,
                                                       String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay refund. Overriding or editing that method
        // changes this one as well.
        return processC3VasAlipayRefund(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet refund with original host number and original transaction ID of the initial debit.
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param originalHostNumber             Original host number of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                  String transId, String hostTransId,
                                                  String originalVasQrCodeTransactionId, String originalHostNumber,
                                                  String nFU1Amount, String nFU2Amount) {

        // The additional data list is created only when an original host number is given. A null
        // host number passes a null list, the same request as the overload without that parameter.
        // The host number travels in the merchant-number tag, not in cardAuthor.
        List<JC3ApiC3TagValue> addData = null;
        if (originalHostNumber != null) {
            addData = new ArrayList<>();
            addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER, originalHostNumber));
        }

        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet refund with original host number and original transaction ID of the initial debit
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param originalHostNumber             Original host number of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                       String transId, String hostTransId,
                                                       String originalVasQrCodeTransactionId, String originalHostNumber,
                                                       String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay refund overload that carries the original
        // host number. Its behaviour follows that method.
        return processC3VasAlipayRefund(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, originalHostNumber, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet refund with original Hub payment ID
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalHubPaymentId           Original Hub payment ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefundWithPaymentID(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String originalHubPaymentId, String nFU1Amount, String nFU2Amount) {

        // Without the original payment ID this refund has nothing to identify the debit, because
        // the original transaction ID argument is null. A null ID returns a missing-parameter
        // error and nothing is sent. An empty string passes this check.
        if (originalHubPaymentId == null) {
            logger_.error("Missing original payment ID to refund !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // For the generic QR Code Wallet service the Hub payment ID travels as the XCH payment ID
        // tag. The original transaction ID slot below stays null.
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalHubPaymentId));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,   // original transaction ID
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet refund with original Hub payment ID
     * @param vasWalletId                    VAS QR Code Wallet
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalHubPaymentId           Original Hub payment ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefundWithHubPaymentID(VasQRCodeWallets vasWalletId,
            String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String originalHubPaymentId, String nFU1Amount, String nFU2Amount) {

        // Route to APM Hub VAS QR Code Wallet service
        JC3ApiConstants.VasServices vasService = null;
        // This overload accepts only APM Hub wallets, because the Hub payment ID has meaning only
        // for them. The non-Hub wallets that the debit routing accepts fall through here with no
        // service and are refused.
        switch (vasWalletId) {

            case VAS_QRCODE_WALLET_HUB_PAYCONIQ:
              vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_PAYCONIQ;
              break;
            case VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS:
              vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_ALIPAY_PLUS;
              break;
            case VAS_QRCODE_WALLET_HUB_WECHAT:
              vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_WECHAT;
              break;
          }

          // Route found ?
          if (vasService == null) {
            // Routing is checked before the payment ID. An unsupported wallet with a null payment
            // ID therefore reports an invalid parameter, not a missing one.
            logger_.error("Cannot refund VAS QR Code Wallet `"+vasWalletId.getLabel()+"' with APM Hub payment ID");
            return buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
          }

          // Only null is rejected. An empty payment ID is still sent as the issuer reference.
          if (originalHubPaymentId == null) {
            logger_.error("Missing original APM Hub payment ID to refund !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // On the Hub services the original payment ID goes in the issuer-reference tag. This
        // differs from the generic QR Code Wallet refund, which sends it in the XCH payment ID
        // tag. Swapping the two tags would send the ID in a field the target service does not read
        // it from.
        addData.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE, originalHubPaymentId));

        return processC3VasOperation(
            vasService,
            JC3ApiConstants.VasOperations.VAS_OPERATION_REFUND,
            JC3ApiConstants.VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,   // original transaction ID
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet cancellation
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                        String transId, String hostTransId,
                                                        String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // The original wallet transaction ID goes in the original transaction ID slot of a void.
        // No additional data is sent.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * Process a VAS QR Code Wallet cancellation
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                             String transId, String hostTransId,
                                                             String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay cancellation. Overriding or editing that
        // method changes this one as well.
        return processC3VasAlipayCancellation(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet cancellation with original host number and original transaction ID of the initial debit to cancel
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param originalHostNumber             Original host number of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                        String transId, String hostTransId,
                                                        String originalVasQrCodeTransactionId, String originalHostNumber,
                                                        String nFU1Amount, String nFU2Amount) {

        // As with the refund, a null original host number leaves the additional data list null.
        // The host number goes in the merchant-number tag, separate from the cardAuthor argument.
        List<JC3ApiC3TagValue> addData = null;
        if (originalHostNumber != null) {
            addData = new ArrayList<>();
            addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER, originalHostNumber));
        }

        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet cancellation with original host number and original transaction ID of the initial debit to cancel
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param originalHostNumber             Original host number of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                             String transId, String hostTransId,
                                                             String originalVasQrCodeTransactionId, String originalHostNumber,
                                                             String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay cancellation overload that carries the
        // original host number. Its behaviour follows that method.
        return processC3VasAlipayCancellation(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, originalHostNumber, nFU1Amount, nFU2Amount);
    }
}
