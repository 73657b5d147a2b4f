package com.alnolix.fr.jc3api;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base for C3 command processing. The option fields below are turned into extended-mode tags on
 * each operation, and c3Operation_ holds the operation in progress.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {
    protected JC3ApiConstants.C3LoyaltyUseCases loyaltyUseCase_;
    protected JC3ApiParams params_;
    protected Logger logger_;
    /**
     * Numeric options use -1 to mean unset; any other value is sent as a tag.
     */
    protected int maxOfflineTrnsToUpload_;
    protected long cashbackAmount_;
    protected long supplementaryAmount_;
    protected boolean forceAuthorization_;
    protected boolean customerPresent_;
    protected boolean enableFuelCard_;
    protected boolean disableCashback_;
    protected boolean disableCreditCard_;
    protected boolean disableContactless_;
    protected boolean disableInstallment_;
    protected boolean disablePIN_;
    protected boolean disableJsonFunction6_;
    protected String tutorialMode_;
    protected String cardholderLanguage_;
    protected JC3ApiConstants.C3PanKeyEntryOptions panKeyEntryOption_;
    /**
     * Extra caller tags keyed by tag string; each value must be a String or a String[].
     */
    protected Map<String, Object> additionalTags_;
    protected JC3ApiRefundInfo refundInfo_;
    protected List<JC3ApiProductInfo> productInfo_;
    protected JC3ApiXChannelInfo xChannelInfo_;
    protected JC3ApiConstants.C3Operations c3Operation_;
    /**
     * At least one of listings or totals must be requested; if neither is, an invalid-parameter
     * error is returned and c3Operation_ is left unchanged.
     */
    public JC3ApiC3Rspn processC3ListingsTotalsByCashier(final boolean pWithListings, final boolean pWithTotals, final String pCmdeId,
                                                         final String pCmdeSubId, final String pExtraTender) {
        final JC3ApiConstants.C3Operations c3Operation;

        if (pWithListings && pWithTotals) {
            c3Operation = JC3ApiConstants.C3Operations.C3_OPERATION_LISTINGS_TOTALS_CASHIER;
        } else if (pWithListings) {
            c3Operation = JC3ApiConstants.C3Operations.C3_OPERATION_LISTINGS_CASHIER;
        } else if (pWithTotals) {
            c3Operation = JC3ApiConstants.C3Operations.C3_OPERATION_TOTALS_CASHIER;
        } else {
            return this.buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        return this.processC3ListingsTotals(pCmdeId, pCmdeSubId, c3Operation, pExtraTender);
    }

    protected JC3ApiC3Rspn processC3ListingsTotals(final String pCmdeId, final String pCmdeSubId, final JC3ApiConstants.C3Operations pC3Operation, final String pExtraTender) {
        // c3Operation_ is set first so getC3Cmde and later steps see the current operation.
        this.c3Operation_ = pC3Operation;
        final JC3ApiC3Cmde c3Cmde = this.getC3Cmde(pCmdeId, pCmdeSubId, pC3Operation);

        // The extra tender is appended to the operation's tender type only when it is exactly one
        // character; otherwise it is ignored.
        if ((null != pExtraTender) && (1 == pExtraTender.length())) {
            c3Cmde.setcTenderType(pC3Operation.getTenderType() + pExtraTender);
        }

        final JC3ApiC3Rspn c3Rspn = this.processC3Cmde(c3Cmde);
        // The admin customer ticket from the response is also copied to the merchant ticket.
        this.copyAdminCustomerTicketToMerchantTicket(c3Rspn);

        return c3Rspn;
    }

    /**
     * Builds a command from the given fields. A null argument leaves its field unset, except
     * tender type and reader type, which fall back to undefined and none.
     */
    protected JC3ApiC3Cmde buildC3Cmde(final String pOperation, final String pTenderType, final String pReaderType,
                                             final String pCmdeId, final String pCmdeSubId,
                                             final long pAmount, final String pCurrency,
                                             final String pAutoType, final String pNumAuto,
                                             final String pNumTicket, final String pNumDossier, final String pTypeFacture,
                                             final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                             final String pIso2, final String pCmc7, final String pOption, final String pUserData1, final String pUserData2) {

        final JC3ApiC3Cmde c3Cmde = this.getC3Cmde(pCmdeId, pCmdeSubId);
        c3Cmde.setcOperation(pOperation);

        if (null != pTenderType) {
            c3Cmde.setcTenderType(pTenderType);
        } else {
            c3Cmde.setcTenderTypeEnum(JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED);
        }

        if (null != pReaderType) {
            c3Cmde.setcReaderType(pReaderType);
        } else {
            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_NONE);
        }

        // -1 means no amount, so the amount field is left unset.
        if (-1L != pAmount) {
            c3Cmde.setcAmount(JC3ApiUtils.formatN12l(pAmount));
        }

        if (null != pCurrency) {
            c3Cmde.setcCurrency(pCurrency);
        }

        // An explicit auto type takes precedence over forceAuthorization_.
        if (null != pAutoType) {
            c3Cmde.setcAutoType(pAutoType);
        } else if (this.forceAuthorization_) {
            c3Cmde.setcAutoTypeEnum(JC3ApiConstants.C3AutoTypes.C3_AUTOTYPE_FORCE_AUTHORIZATION);
        }

        if (null != this.tutorialMode_) {
            c3Cmde.setcTutorialMode(this.tutorialMode_);
        }

        if (null != pNumAuto) {
            c3Cmde.setcNumAuto(pNumAuto);
        }

        if (null != pNumTicket) {
            c3Cmde.setcNumTicket(pNumTicket);
        }

        if (null != pNumDossier) {
            c3Cmde.setcNumDossier(pNumDossier);
        }

        if (null != pTypeFacture) {
            c3Cmde.setcTypeFacture(pTypeFacture);
        }

        // Customer-present is always written, as "1" or "0".
        c3Cmde.setcCustomerPresent(this.customerPresent_ ? "1" : "0");

        if (null != pPan) {
            c3Cmde.setcPan(pPan);

            // Expiry date and crypto value are written only when a PAN is given; otherwise they
            // are ignored.
            if (null != pCardExpirationDate) {
                c3Cmde.setcDateFinValidite(pCardExpirationDate);
            }
            if (null != pCryptoVAD) {
                c3Cmde.setcCryptoVAD(pCryptoVAD);
            }

            // The reader type depends on the data supplied, and the last match wins. A PAN sets
            // manual entry, ISO2 then overrides it with external, and CMC7 overrides either with
            // manual. Any pReaderType passed in is replaced whenever one of these is given.
            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_MANUAL);
        }

        if (null != pIso2) {
            String data = pIso2;

            // ISO2 data is framed with a leading "1" and a trailing "?" unless they are already
            // there. For example, "ABC" becomes "1ABC?" and "1ABC?" is left unchanged.
            if (!data.startsWith("1")) {
                data = "1" + data;
            }
            if (!data.endsWith("?")) {
                data = data + "?";
            }

            c3Cmde.setcIso2(data);

            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_EXTERNAL);
        }

        if (null != pCmc7) {
            c3Cmde.setcCmc7(pCmc7);

            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_MANUAL);
        }

        if (null != pOption) {
            c3Cmde.setcOption(pOption);
        }

        if (null != pUserData1) {
            c3Cmde.setcUserData1(pUserData1);
        }
        if (null != pUserData2) {
            c3Cmde.setcUserData2(pUserData2);
        }

        return c3Cmde;
    }

    /**
     * Sets c3Operation_ to transparent JSON mode. The tender type sent is that operation's tender
     * prefix followed by pTenderType, or by a single space when pTenderType is null. An unknown
     * tender type is still sent; it only skips the log line.
     */
    protected JC3ApiC3Cmde buildC3CmdeJson(final String pTenderType, final String pCmdeId, final String pCmdeSubId, final String pJson) {
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON;
        final JC3ApiC3Cmde c3Cmde = this.getC3Cmde(pCmdeId, pCmdeSubId, this.c3Operation_);

        if (null != pTenderType) {
            final JC3ApiConstants.C3TenderTypes tender = JC3ApiConstants.C3TenderTypes.findType(pTenderType);
            if (null != tender) {
                this.logger_.info("Building JSON C3 command for `" + tender.getTrigram() + "' application");
            }
        }
        final String tenderType = null == pTenderType ? " " : pTenderType;

        c3Cmde.setcTenderType(this.c3Operation_.getTenderType() + tenderType);
        // C3 USERDATA1 Always "JSONCMD"
        c3Cmde.setcUserData1("JSONCMD");
        c3Cmde.setJson(pJson);
        // Option "1" is sent only when disableJsonFunction6_ is set; otherwise the option field
        // stays unset.
        if (this.disableJsonFunction6_) {
            c3Cmde.setcOption("1");
        }

        return c3Cmde;
    }

    protected JC3ApiC3Cmde buildC3CmdeJson(final String pCmdeId, final String pCmdeSubId, final String pJson) {
        return this.buildC3CmdeJson(null, pCmdeId, pCmdeSubId, pJson);
    }

    /**
     * Returns true when there is nothing to add: no refund info, no operation, or an operation
     * outside the refund and card-acquisition set. Returns false only when the info must be added
     * but cannot be.
     */
    protected boolean addRefundInfo(JC3ApiC3Cmde pC3Cmde) {
        if (this.refundInfo_ == null)
            return true;
        if (this.c3Operation_ == null)
            return true;
        if ((this.c3Operation_ != C3Operations.C3_OPERATION_REFUND)
                && (this.c3Operation_ != C3Operations.C3_OPERATION_CARD_ACQUISITION)
                && (this.c3Operation_ != C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_REFUND)
                && (this.c3Operation_ != C3Operations.C3_OPERATION_REFUND_AFTER_CARD_ACQUISITION))
            return true;

        if (this.c3ApiNotExtended(this.c3Operation_, null)) {
            return false;
        }
        if (!(pC3Cmde instanceof JC3ApiC3CmdeExt)) {
            return false;
        }
        this.logger_.info("Setting Refund info : " + this.refundInfo_.toString());
        JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt) pC3Cmde, this.refundInfo_.toTlvTags(), this.logger_);
        return true;
    }

    /**
     * Product info is added only for payment operations; the return values follow the same rule as
     * addRefundInfo.
     */
    protected boolean addProductInfo(JC3ApiC3Cmde pC3Cmde) {
        if (this.productInfo_ == null || this.productInfo_.size() == 0)
            return true;

        if (this.c3Operation_ == null)
            return true;
        if (!this.c3Operation_.isPaymentOperation())
            return true;

        if (this.c3ApiNotExtended(this.c3Operation_, null)) {
            return false;
        }
        if (!(pC3Cmde instanceof JC3ApiC3CmdeExt)) {
            return false;
        }
        final JC3ApiC3CmdeExt pC3CmdeExt = (JC3ApiC3CmdeExt) pC3Cmde;
        // The list holds at least one item here, since empty lists returned earlier. A single item
        // that is not a sale item container is written as flat tags. Otherwise every item is
        // wrapped in its own C3TAG_SALE_ITEM container.
        if ((this.productInfo_.size() <= 1) && !this.productInfo_.get(0).getSaleItemContainer()) {
            this.logger_.info("Setting Product info : " + this.productInfo_.get(0).toString());
            JC3ApiC3CmdeExt.setUserData3MultipleTags(pC3CmdeExt, this.productInfo_.get(0).toTlvTags(), this.logger_);
        } else {
            List<List<JC3ApiC3TagValue>> tlvSaleItems = new ArrayList<List<JC3ApiC3TagValue>>();
            for (JC3ApiProductInfo p : this.productInfo_) {
                this.logger_.info("Setting Product info : " + p.toString());
                tlvSaleItems.add(p.toTlvTags());
            }
            JC3ApiC3CmdeExt.setUserData3MultipleTagsContainer(pC3CmdeExt, JC3ApiC3Tags.C3TAG_SALE_ITEM, tlvSaleItems, this.logger_);
        }
        return true;
    }

    /**
     * Cross-channel info is added only for payment operations; the return values follow the same
     * rule as addRefundInfo.
     */
    protected boolean addXChannelInfo(JC3ApiC3Cmde pC3Cmde) {
        if (this.xChannelInfo_ == null)
            return true;

        if (this.c3Operation_ == null)
            return true;
        if (!this.c3Operation_.isPaymentOperation())
            return true;

        if (this.c3ApiNotExtended(this.c3Operation_, null)) {
            return false;
        }
        if (!(pC3Cmde instanceof JC3ApiC3CmdeExt)) {
            return false;
        }
        this.logger_.info("Setting XChannel info : " + this.xChannelInfo_.toString());
        JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt) pC3Cmde, this.xChannelInfo_.toTlvTags(), this.logger_);
        return true;
    }

    /**
     * Same as processC3OperationExt with no caller tags, so only the configured options and map
     * entries are sent as tags.
     */
    protected JC3ApiC3Rspn processC3Operation(final String pOperation, final String pTenderType, final String pReaderType,
                                                    final String pCmdeId, final String pCmdeSubId, final long pAmount, final String pCurrency, final String pAutoType, final String pNumAuto,
                                                    final String pNumTicket, final String pNumDossier, final String pTypeFacture,
                                                    final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                                    final String pIso2, final String pCmc7, final String pOption, final String pUserData1, final String pUserData2) {

        return this.processC3OperationExt(pOperation, pTenderType, pReaderType, pCmdeId, pCmdeSubId, pAmount, pCurrency,
                pAutoType, pNumAuto, pNumTicket, pNumDossier, pTypeFacture, pPan, pCardExpirationDate, pCryptoVAD, pIso2, pCmc7,
                pOption, pUserData1, pUserData2, null);
    }

    /**
     * Collects the optional tags into one list, checks that extended mode is available when tags
     * are present, and builds the command. It then adds refund, product and cross-channel info and
     * sends it. Every rejection returns an internal-error response and nothing is sent.
     */
    protected JC3ApiC3Rspn processC3OperationExt(final String pOperation, final String pTenderType, final String pReaderType,
                                                    final String pCmdeId, final String pCmdeSubId, final long pAmount, final String pCurrency, final String pAutoType, final String pNumAuto,
                                                    final String pNumTicket, final String pNumDossier, final String pTypeFacture,
                                                    final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                                    final String pIso2, final String pCmc7, final String pOption, final String pUserData1, final String pUserData2, final List<JC3ApiC3TagValue> pAdditionalTags) {
        boolean loyalty = true;
        // The list stays null only when no caller tags are passed and every option field is at its
        // unset value (-1 for numbers, null or false otherwise). Any new option appended below
        // must also be added to this test, or its add() will hit a null list. A caller-supplied
        // list is used as is, so the options and map entries are appended to the caller's own
        // list.
        List<JC3ApiC3TagValue> additionalTags = (pAdditionalTags == null)
                ? ((maxOfflineTrnsToUpload_ == -1 && cashbackAmount_ == -1L
                && supplementaryAmount_ == -1L && cardholderLanguage_ == null
                && !enableFuelCard_ && !disableCashback_ && !disableCreditCard_ && !disableContactless_
                && !disableInstallment_ && !disablePIN_ && panKeyEntryOption_ == null &&
                additionalTags_ == null) == true) ? null : new ArrayList<JC3ApiC3TagValue>() : pAdditionalTags;
        if (maxOfflineTrnsToUpload_ != -1)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS,
                            JC3ApiUtils.formatN6(maxOfflineTrnsToUpload_)));
        if (cashbackAmount_ != -1L)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT,
                            JC3ApiUtils.formatN12l(cashbackAmount_)));
        if (supplementaryAmount_ != -1L)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_SUPPLEMENTARY_AMOUNT,
                            JC3ApiUtils.formatN12l(supplementaryAmount_)));
        if (cardholderLanguage_ != null)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE, cardholderLanguage_));
        if (enableFuelCard_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_FUEL_CARD_ONLY, "1"));
        if (disableCashback_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DISABLE_CASHBACK, "1"));
        if (disableCreditCard_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DEBIT_CARD_ONLY, "1"));
        if (disableContactless_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DISABLE_CONTACTLESS, "1"));
        if (disableInstallment_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DISABLE_INSTALLMENT, "1"));
        if (disablePIN_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PIN_REQUIRED_OPTION, "0"));
        if (panKeyEntryOption_ != null)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PKE_OPTION, panKeyEntryOption_.getPKEOption()));
        // Map entries are added after the built-in options, so a map key equal to any option tag
        // or caller tag is rejected as a duplicate. This returns an invalid-parameter error before
        // any command is built.
        if (additionalTags_ != null) {
            Set<String> tags = additionalTags_.keySet();
            for (final String tag : tags) {
                final Object value = additionalTags_.get(tag);
                if (additionalTags.size() > 0) {
                    for (final JC3ApiC3TagValue tagValue : additionalTags) {
                        if (tagValue.getTagStr().equals(tag)) {
                            JC3ApiC3Tags c3Tags = JC3ApiC3Tags.findTag(tag);
                            String tagName = c3Tags != null ? c3Tags.toString() : "tag " + tag;
                            this.logger_.error("Found conflict on " + tagName + " (duplicated)");
                            return buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
                        }
                    }
                }
                // A caller-supplied loyalty use case tag replaces the automatic one added further
                // down.
                if (tag.equals(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag())) {
                    loyalty = false;
                }
                // A String[] value yields one tag entry per element, all under the same tag.
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    for (final String val : values) {
                        additionalTags.add(new JC3ApiC3TagValue(tag, val));
                    }
                } else if (value instanceof String) {
                    final String strValue = (String) value;
                    additionalTags.add(new JC3ApiC3TagValue(tag, strValue));
                } else {
                    // Only String and String[] values are accepted; any other value type aborts
                    // with an exception rather than an error response.
                    throw new java.lang.IllegalArgumentException("Invalid Map with additional tags");
                }
            }
        }
        // The extended-mode check runs only when at least one tag is present. An empty map leaves
        // a non-null but empty list, which passes this check and still reaches splitMultipleTags.
        if ((additionalTags != null) && (additionalTags.size() > 0)) {
            if (this.c3ApiNotExtended(null, pOperation)) {
                return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
            }
        }
        // This runs after the extended-mode check, so it tests isC3ApiExtended() itself. It reads
        // the c3Operation_ field, which the public entry points set before calling in.
        if (loyalty && params_.isC3ApiExtended() && (loyaltyUseCase_ != null) && (c3Operation_ != null)
                && c3Operation_.isPaymentOperation()) {
            if (additionalTags == null)
                additionalTags = new ArrayList<JC3ApiC3TagValue>();
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE, loyaltyUseCase_.getLoyaltyUseCase()));
        }

        JC3ApiC3Cmde c3Cmde = this.buildC3Cmde(pOperation, pTenderType, pReaderType, pCmdeId, pCmdeSubId, pAmount,
                pCurrency, pAutoType, pNumAuto, pNumTicket, pNumDossier, pTypeFacture, pPan, pCardExpirationDate,
                pCryptoVAD, pIso2, pCmc7, pOption, pUserData1, pUserData2);
        // Currency is checked only after the command is built, and only for payment operations. An
        // empty currency passes; a non-empty one must be numeric.
        if ((c3Operation_ != null) && c3Operation_.isPaymentOperation()) {
            if (JC3ApiUtils.c3FieldNotEmpty(c3Cmde.getcCurrency()) && (!JC3ApiUtils.isN(c3Cmde.getcCurrency()))) {
                this.logger_.error(
                        "Invalid currency `" + c3Cmde.getcCurrency() + "' for operation " + c3Operation_.getLabel());
                return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER));
            }
        }

        // The extra tags reach the command only when it is a JC3ApiC3CmdeExt.
        if ((additionalTags != null) && (c3Cmde instanceof JC3ApiC3CmdeExt)) {
            final JC3ApiC3CmdeExt c3CmdeExt = (JC3ApiC3CmdeExt) c3Cmde;
            JC3ApiC3CmdeExt.splitMultipleTags(c3CmdeExt, additionalTags, this.logger_);
        }

        // Refund, product and cross-channel info are added in this order. Each step returns false
        // only when it has data to add but extended mode or the extended command type is missing.
        if (!this.addRefundInfo(c3Cmde)) {
            return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
        }
        if (!this.addProductInfo(c3Cmde)) {
            return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
        }
        if (!this.addXChannelInfo(c3Cmde)) {
            return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
        }

        return this.processC3Cmde(c3Cmde);
    }

    /**
     * The shorter overloads below pass null for the fields they omit (tender type, sub id, ticket,
     * option, user data), which leaves those fields unset in the command.
     */
    public JC3ApiC3Rspn processC3Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                         final long pAmount, final String pCurrency, final String pNumTicket, final String pOption,
                                         final String pUserData1, final String pUserData2) {
        // c3Operation_ must be set before processC3Operation, which reads it for the currency
        // check and the loyalty tag.
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT;
        return this.processC3Operation(this.c3Operation_.getOperation(), pTenderType, null, pCmdeId, pCmdeSubId, pAmount,
                pCurrency, null, null, pNumTicket, null, null, null, null, null, null, null, pOption, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                         final long pAmount, final String pCurrency, final String pNumTicket, final String pUserData1,
                                         final String pUserData2) {
        return this.processC3Debit(pTenderType, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, null, pUserData1,
                pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                         final String pCurrency, final String pNumTicket, final String pUserData1,
                                         final String pUserData2) {
        return this.processC3Debit(null, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                         final String pCurrency, final String pUserData1, final String pUserData2) {
        return this.processC3Debit(pCmdeId, pCmdeSubId, pAmount, pCurrency, null, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final long pAmount, final String pCurrency,
                                         final String pUserData1, final String pUserData2) {
        return this.processC3Debit(pCmdeId, null, pAmount, pCurrency, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                         final String pCurrency) {
        return this.processC3Debit(pCmdeId, pCmdeSubId, pAmount, pCurrency, null, null);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final long pAmount, final String pCurrency) {
        return this.processC3Debit(pCmdeId, null, pAmount, pCurrency);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                            final long pAmount, final String pCurrency, final String pNumTicket, final String pPan,
                                            final String pCardExpirationDate, final String pCryptoVAD, final String pOption,
                                            final String pUserData1, final String pUserData2) {
        // Manual reader type is passed here; buildC3Cmde would also set it because a PAN is
        // present.
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT;
        return (this.processC3Operation(this.c3Operation_.getOperation(), pTenderType,
                JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), pCmdeId, pCmdeSubId, pAmount, pCurrency,
                null, null, pNumTicket, null, null, pPan, pCardExpirationDate, pCryptoVAD, null, null, pOption, pUserData1,
                pUserData2));
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                            final long pAmount, final String pCurrency, final String pNumTicket, final String pPan,
                                            final String pCardExpirationDate, final String pCryptoVAD, final String pUserData1,
                                            final String pUserData2) {
        return this.processC3PanDebit(pTenderType, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pPan,
                pCardExpirationDate, pCryptoVAD, null, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                            final String pCurrency, final String pNumTicket, final String pPan, final String pCardExpirationDate,
                                            final String pCryptoVAD, final String pUserData1, final String pUserData2) {
        return this.processC3PanDebit(null, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pPan,
                pCardExpirationDate, pCryptoVAD, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                            final String pCurrency, final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                            final String pUserData1, final String pUserData2) {
        return this.processC3PanDebit(pCmdeId, pCmdeSubId, pAmount, pCurrency, null, pPan, pCardExpirationDate,
                pCryptoVAD, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final long pAmount, final String pCurrency,
                                            final String pPan, final String pCardExpirationDate, final String pCryptoVAD, final String pUserData1,
                                            final String pUserData2) {
        return this.processC3PanDebit(pCmdeId, null, pAmount, pCurrency, pPan, pCardExpirationDate, pCryptoVAD,
                pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                            final String pCurrency, final String pPan, final String pCardExpirationDate, final String pCryptoVAD) {
        return this.processC3PanDebit(pCmdeId, pCmdeSubId, pAmount, pCurrency, pPan, pCardExpirationDate, pCryptoVAD,
                null, null);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final long pAmount, final String pCurrency,
                                            final String pPan, final String pCardExpirationDate, final String pCryptoVAD) {
        return this.processC3PanDebit(pCmdeId, null, pAmount, pCurrency, pPan, pCardExpirationDate, pCryptoVAD, null,
                null);
    }

    public JC3ApiC3Rspn processC3Iso2Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                             final long pAmount, final String pCurrency, final String pNumTicket, final String pIso2,
                                             final String pOption, final String pUserData1, final String pUserData2) {
        // External reader type is passed here; buildC3Cmde would also set it because ISO2 data is
        // present.
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT;
        return (this.processC3Operation(this.c3Operation_.getOperation(), pTenderType,
                JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_EXTERNAL.getReaderType(), pCmdeId, pCmdeSubId, pAmount,
                pCurrency, null, null, pNumTicket, null, null, null, null, null, pIso2, null, pOption, pUserData1, pUserData2));
    }

    public JC3ApiC3Rspn processC3Iso2Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                             final long pAmount, final String pCurrency, final String pNumTicket, final String pIso2,
                                             final String pUserData1, final String pUserData2) {
        return this.processC3Iso2Debit(pTenderType, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pIso2, null,
                pUserData1, pUserData2);
    }

}
