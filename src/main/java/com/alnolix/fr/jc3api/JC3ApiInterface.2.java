package com.alnolix.fr.jc3api;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Base for the C3 interfaces. Each command method records the operation in c3Operation_, builds a
 * command with getC3Cmde and sends it with processC3Cmde. Overloads without cUserData pass null.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {
    protected JC3ApiParams params_;

    protected Logger logger_;

    protected int maxOfflineTrnsToUpload_;

    protected boolean customerPresent_;

    protected Map<String,Object> additionalTags_;

    protected C3Operations c3Operation_;

    public JC3ApiC3Rspn processC3CardPresence(String sessionID) {
        return processC3CardPresence(sessionID, null);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3CardReaderTest(String sessionID, String cUserData, C3Operations operation) {
        // A null operation is rejected before c3Operation_ is touched.
        if (operation == null)
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

        switch (operation) {
            case C3_OPERATION_CARDREADER_TEST_ISO2:
            case C3_OPERATION_CARDREADER_TEST_CHIP:
            case C3_OPERATION_CARDREADER_TEST_ALL:
            case C3_OPERATION_CARDREADER_TEST_CONTACTLESS_FELICA:
            case C3_OPERATION_CARDREADER_TEST_CONTACTLESS_CALIPSO:
            case C3_OPERATION_CARDREADER_TEST_CONTACTLESS_MIFARE:
            case C3_OPERATION_CARDREADER_TEST_BADGE_AIR:
                break;
            case C3_OPERATION_CARDREADER_TEST_ISO1_ISO2:
            case C3_OPERATION_CARDREADER_TEST_ISO1:
                // ISO1 tests are only accepted in extended mode. All other listed tests pass
                // straight through.
                if (c3ApiNotExtended(operation, null))
                    return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
                break;
            // Any non-reader-test operation is refused here.
            default:
                logger_.warn("Operation `" + operation.getLabel() + "' not supported");
                return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // Set only once the operation has passed validation.
        c3Operation_ = operation;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, operation);
        return processC3Cmde(c3Cmde);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3CardReaderTest(String sessionID, String cUserData, String cReaderType) {
        // The reader type maps to the first operation in this order whose reader type matches. An
        // unknown type falls through to the error below.
        C3Operations[] listOperations = {
                C3Operations.C3_OPERATION_CARDREADER_TEST_ISO2,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CHIP,
                C3Operations.C3_OPERATION_CARDREADER_TEST_ALL,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CONTACTLESS_FELICA,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CONTACTLESS_CALIPSO,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CONTACTLESS_MIFARE,
                C3Operations.C3_OPERATION_CARDREADER_TEST_BADGE_AIR,
                C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1_ISO2,
                C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1
        };

        for (C3Operations operation : listOperations) {
            if (operation.getReaderType().equals(cReaderType)) {
                return processC3CardReaderTest(sessionID, cUserData, operation);
            }
        }

        logger_.warn("Card Reader Test with cReaderType `" + cReaderType + "' not supported");
        return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3CardReaderTest(String sessionID, String cReaderType) {
        return processC3CardReaderTest(sessionID, null, cReaderType);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3MagneticCardReaderTest(String sessionID, String cUserData) {
        return processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ISO2.getReaderType());
    }

    @Deprecated
    public JC3ApiC3Rspn processC3MagneticCardReaderTest(String sessionID) {
        return processC3MagneticCardReaderTest(sessionID, null);
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Iso2Test(String sessionID, String cUserData) {
        JC3ApiC3Rspn c3Rspn = processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1_ISO2.getReaderType());
        // The extended response type is returned for the ISO1/ISO2 variants.
        return JC3ApiC3RspnExt.safecastC3Rspn(c3Rspn);
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Iso2Test(String sessionID) {
        return JC3ApiC3RspnExt.safecastC3Rspn(processC3MagneticCardReaderIso1Iso2Test(sessionID, null));
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Test(String sessionID, String cUserData) {
        JC3ApiC3Rspn c3Rspn = processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1.getReaderType());
        return JC3ApiC3RspnExt.safecastC3Rspn(c3Rspn);
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Test(String sessionID) {
        return JC3ApiC3RspnExt.safecastC3Rspn(processC3MagneticCardReaderIso1Test(sessionID, null));
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ChipCardReaderTest(String sessionID, String cUserData) {
        return processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_CHIP.getReaderType());
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ChipCardReaderTest(String sessionID) {
        return processC3ChipCardReaderTest(sessionID, null);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ContactlessCardReaderTest(String sessionID, String cUserData) {
        return processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ALL.getReaderType());
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ContactlessCardReaderTest(String sessionID) {
        return processC3ContactlessCardReaderTest(sessionID, null);
    }

    public JC3ApiC3Rspn processC3CallTMS(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_TMS_DOWNLOAD;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3CallTMS(String sessionID) {
        return processC3CallTMS(sessionID, null);
    }

    public JC3ApiC3Rspn processC3LocalDownload(String sessionID, String cUserData) {
        return processC3LocalDownloadExt(sessionID, cUserData, null);
    }

    public JC3ApiC3Rspn processC3LocalDownload(String sessionID) {
        return processC3LocalDownload(sessionID, null);
    }

    public JC3ApiC3Rspn processC3LocalDownloadExt(String sessionID, String cUserData, String filePath) {
        c3Operation_ = C3Operations.C3_OPERATION_LOCAL_DOWNLOAD;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);

        if (filePath != null) {

            // When this skips the path, the command still goes out without it, and filePath is
            // still handed to the CAL2 step below.
            if (!(JC3ApiUtils.isC3NetEmbedded(params_) && (!getInterfaceName().equals("C3SIM")))) { // Do not set path if C3NET embedded and not C3SIM (because can't send POS request 2XX)
                String path = filePath;
                // Try shortening file path if too long
                if (path.length() > 64) {
                    String basePath = null;
                    if (getInterfaceName().equals("C3DLL") && params_.hasC3DllStartDir()) {
                        basePath = params_.getC3DllStartDir();
                    } else if (getInterfaceName().equals("C3NET") && params_.isC3NetStartBefore()) {
                        basePath = params_.getC3NetStartDir();
                    } else if (getInterfaceName().equals("C3SIM")) {
                        basePath = CWD;
                    }

                    // The base dir is matched anywhere in the path, not only at its start, and
                    // only its first occurrence is replaced by ".", e.g. base "C:\c3" turns
                    // "C:\c3\dl\pkg.bin" into ".\dl\pkg.bin".
                    if (basePath != null && path.contains(basePath)) {
                        // Pattern.quote makes characters in the base dir, such as backslashes,
                        // match literally instead of as regex syntax.
                        String shortFilePath = path.replaceFirst(Pattern.quote(basePath), ".");
                        logger_.info("Shortened file path to be relative to C3 home dir `" + basePath + "' --> `" + shortFilePath + "'");
                        path = shortFilePath;
                    }
                }

                // The path is split over cUserData1 and cUserData2 (32 chars each)
                if (path.length() > 64) {
                    logger_.warn("File path too long `" + path + "' (max 64 char. to fit into cUserData)");
                    return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
                } else if (path.length() > 32) {
                    // A 50-character path gives characters 0-31 in cUserData1 and the remaining 18
                    // in cUserData2.
                    c3Cmde.setcUserData1(path.substring(0, 32));
                    c3Cmde.setcUserData2(path.substring(32));
                } else {
                    c3Cmde.setcUserData1(path);
                }

                String label = c3Operation_.getLabel();
                // Logs the path as given, not the shortened one actually sent.
                logger_.info(label + " : file to download `" + filePath + "'");
            }
        }

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        // A successful download may ask for a package, which the CAL2 step then pushes.
        return handleC3LocalDownloadCAL2(c3Rspn, sessionID, filePath);
    }

    /**
     * Acts only on a successful response whose label starts with "/CAL2/". Any other response is
     * returned unchanged.
     */
    public JC3ApiC3Rspn handleC3LocalDownloadCAL2(JC3ApiC3Rspn c3Rspn, String sessionID, String filePath) {
        if (c3Rspn != null && (c3Rspn.getcC3ErrorInt() == 0) && c3Rspn.getcOptionLibelle().startsWith("/CAL2/")) {
            String label = C3Operations.C3_OPERATION_LOCAL_DOWNLOAD.getLabel();
            logger_.info(label + " response : " + c3Rspn.getcOptionLibelle().trim());
            // The original CAL2 label is kept so the caller still sees it on the write response or
            // on the internal error that replaces it.
            String temp = c3Rspn.getcOptionLibelle();
            if (filePath != null && filePath.length() != 0) {
                // The package code is the three characters after "/CAL2/", trimmed, e.g. "/CAL2/AB
                // " gives "AB".
                String packageCode = c3Rspn.getcOptionLibelle().substring(6, 9).trim();
                c3Rspn = processC3FilePackageWrite(sessionID, packageCode, filePath);
            } else {
                // Without a file the terminal's package request cannot be met, so the result
                // becomes a missing-parameter error.
                logger_.warn(label + " : cannot push package ! (file not available)");
                c3Rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
            }

            if (c3Rspn != null) {
                c3Rspn.setcOptionLibelle(temp);
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3LocalDownloadExt(String sessionID, String filePath) {
        return processC3LocalDownloadExt(sessionID, null, filePath);
    }

    public JC3ApiC3Rspn processC3AutoTest(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_AUTO_TEST;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3AutoTest(String sessionID) {
        return processC3AutoTest(sessionID, null);
    }

    public JC3ApiC3Rspn processC3PingAxis(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_PING_AXIS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3PingAxis(String sessionID) {
        return processC3PingAxis(sessionID, null);
    }

    public JC3ApiC3Rspn processC3ForceOfflineMode(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_FORCE_OFFLINE_MODE;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        if (c3Rspn != null) {
            if (c3Rspn.getcC3ErrorInt() == 0) {
                JC3ApiUtils.logOfflineModeResponse(logger_, true, c3Rspn);
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3ForceOfflineMode(String sessionID) {
        return processC3ForceOfflineMode(sessionID, null);
    }

    public JC3ApiC3Rspn processC3ExitOfflineMode(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_EXIT_OFFLINE_MODE;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        if (c3Rspn != null) {
            if (c3Rspn.getcC3ErrorInt() == 0) {
                JC3ApiUtils.logOfflineModeResponse(logger_, false, c3Rspn);
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3ExitOfflineMode(String sessionID) {
        return processC3ExitOfflineMode(sessionID, null);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID, String cUserData, int maxRecords) {
        c3Operation_ = C3Operations.C3_OPERATION_SEND_OFFLINE_TRANSACTIONS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        // -1 sends all transactions (no limit given)
        if (maxRecords != -1) {
            // 0 is sent as "0" and asks only for the count. See
            // processC3GetNumOfOfflineTransactions.
            c3Cmde.setcUserData1(Integer.toString(maxRecords));
        }

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        if (c3Rspn != null) {
            if (c3Rspn.getcC3ErrorInt() == 0) {
                // res[0] is the number sent and res[1] the number still stored, parsed from
                // cUserData2. If parsing yields null, nothing is logged.
                int[] res = JC3ApiUtils.parseSendOfflineTransactionsResponse(c3Rspn.getcUserData2());
                if (res != null) {
                    logger_.info("Offline transactions upload -> " + res[0] + " sent / " + res[1] + " remaining");
                }
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID, int maxRecords) {
        return processC3SendOfflineTransactions(sessionID, null, maxRecords);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID, String cUserData) {
        // Without an explicit limit, the instance-wide maxOfflineTrnsToUpload_ applies.
        return processC3SendOfflineTransactions(sessionID, cUserData, maxOfflineTrnsToUpload_);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID) {
        return processC3SendOfflineTransactions(sessionID, null, maxOfflineTrnsToUpload_);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactionsAll(String sessionID) {
        return processC3SendOfflineTransactions(sessionID, -1);
    }

    public JC3ApiC3Rspn processC3GetNumOfOfflineTransactions(String sessionID) {
        // sending 0 transactions only returns the count
        return processC3SendOfflineTransactions(sessionID, 0);
    }

    public JC3ApiC3Rspn processC3GetUCI(String sessionID, String cUserData, boolean getManagerCards, boolean lockTerminal, boolean getAdditionalInfos) {
        c3Operation_ = C3Operations.C3_OPERATION_GET_UCI;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        // The plain UCI request uses no reader. The PAN variant below uses manual entry instead.
        c3Cmde.setcReaderTypeEnum(C3ReaderTypes.C3_READERTYPE_NONE);
        c3Cmde.setcCustomerPresent(customerPresent_ ? "1" : "0");
        // Three flag digits in this order: manager cards, lock terminal, additional infos, e.g.
        // true/false/true gives "101".
        c3Cmde.setcOption(""+(getManagerCards?"1":"0")+(lockTerminal?"1":"0")+(getAdditionalInfos?"1":"0"));
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3GetUCI(String sessionID, boolean getManagerCards, boolean lockTerminal, boolean getAdditionalInfos) {
        return processC3GetUCI(sessionID, null, getManagerCards, lockTerminal, getAdditionalInfos);
    }

    public JC3ApiC3Rspn processC3PanGetUCI(String sessionID, String cUserData, boolean getAdditionalInfos) {
        c3Operation_ = C3Operations.C3_OPERATION_GET_UCI;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        c3Cmde.setcReaderTypeEnum(C3ReaderTypes.C3_READERTYPE_MANUAL);
        c3Cmde.setcCustomerPresent(customerPresent_ ? "1" : "0");
        // Manager cards and terminal lock are always "0" here. Only the additional-infos digit
        // varies.
        c3Cmde.setcOption(""+"0"+"0"+(getAdditionalInfos?"1":"0"));
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3GetLogs(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_GET_LOGS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3GetLogs(String sessionID) {
        return processC3GetLogs(sessionID, null);
    }

    public JC3ApiC3Rspn processC3PanGetUCI(String sessionID, boolean getAdditionalInfos) {
        return processC3PanGetUCI(sessionID, null, getAdditionalInfos);
    }

    public JC3ApiC3Rspn processC3GetLoyaltyID(String sessionID, String cUserData) {
        Object uc = null;
        // The loyalty-only use case must be the one in effect for this call, so any use case the
        // caller set is saved and removed first.
        if (additionalTags_ != null && additionalTags_.get(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag()) != null) {
            // temporarily remove any loyalty use case already set
            uc = additionalTags_.get(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag());
            additionalTags_.remove(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag());
        }

        setLoyaltyUseCase(C3LoyaltyUseCases.C3_LOYALTYUSECASE_LOYALTY_ONLY);
        // A zero-amount debit in EUR. The fixed currency only fills the required field.
        JC3ApiC3Rspn c3Rspn = processC3Debit(sessionID, cUserData, 0L, C3Currencies.C3_CURRENCY_EUR.getCurrencyCodeNum());
        // The caller's saved value is put back after this reset, so it is what remains afterwards.
        // If none was saved, the tag stays reset.
        resetLoyaltyUseCase();

        if (uc != null) {
            // restore
            additionalTags_.put(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag(), uc);
        }

        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3GetLoyaltyID(String sessionID) {
        return processC3GetLoyaltyID(sessionID, null);
    }

    public JC3ApiC3Rspn processC3ResetTerminalParams(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_RESET_TERMINAL_PARAMS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3ResetTerminalParams(String sessionID) {
        return processC3ResetTerminalParams(sessionID, null);
    }

    public JC3ApiC3Rspn processC3RebootTerminal(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_REBOOT_TERMINAL;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3RebootTerminal(String sessionID) {
        return processC3RebootTerminal(sessionID, null);
    }

    public JC3ApiC3Rspn processC3TransparentModeOpen(String sessionID, String tenderSuffix) {
        c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_OPEN;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, c3Operation_);   // cUserData must be null

        // The tender type is the operation's tender type with the caller's suffix appended.
        c3Cmde.setcTenderType(c3Operation_.getTenderType() + tenderSuffix);
        c3Cmde.setcReaderType("0");
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3TransparentModeExec(String sessionID, String tenderSuffix, byte[] apdu) {
        c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, c3Operation_);   // cUserData must be null

        c3Cmde.setcTenderType(c3Operation_.getTenderType() + tenderSuffix);
        // "APDU" in cUserData1 marks the command as carrying the raw APDU bytes set next.
        c3Cmde.setcUserData1("APDU");
        c3Cmde.setApdu(apdu);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3TransparentModeClose(String sessionID, String tenderSuffix) {
        c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_CLOSE;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, c3Operation_);   // cUserData must be null

        c3Cmde.setcTenderType(c3Operation_.getTenderType() + tenderSuffix);
        return processC3Cmde(c3Cmde);
    }

    protected JC3ApiC3Rspn processC3TransparentModePrint(String sessionID, C3Operations operation, byte[] message) {
        // Recorded before validation, unlike processC3CardReaderTest.
        c3Operation_ = operation;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, operation);   // cUserData must be null

        // cUserData1 names the print format for the ticket bytes: text, document or bitmap.
        switch (operation) {
            case C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT:
                c3Cmde.setcUserData1("POSTXT");
                c3Cmde.setTicket(message);
                break;
            case C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT:
                c3Cmde.setcUserData1("POSDOC");
                c3Cmde.setTicket(message);
                break;
            case C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP:
                c3Cmde.setcUserData1("POSBMP");
                c3Cmde.setTicket(message);
                break;
            // c3Operation_ already holds the rejected operation when this error is returned.
            default:
                logger_.warn("Operation `" + operation.getLabel() + "' is not supported by `" + params_.getC3Type() + "'");
                return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        return processC3Cmde(c3Cmde);
    }


}
