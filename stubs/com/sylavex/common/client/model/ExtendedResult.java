// Stand-in for the Sylavex client SDK (outside code): extended result codes (own numbering, from 100).
package com.sylavex.common.client.model;

public enum ExtendedResult {
    SYS_NOTHING(100),
    SYS_ACCEPTED(101),
    SYS_REFUSED(102),
    SYS_ERROR(103),
    SYS_FATAL(104),
    SYS_MANDATORY_PARAMETER_MISSING(105),
    SYS_BAD_REQUEST(106),
    SYS_CHANGES_DONE(107),
    SYS_UPDATE_NEEDED(108),
    AcceptedOffline(109),
    AcceptedOnline(110),
    CurrencyNotManaged(111),
    ContextError(112),
    TransactionNotAllowed(113),
    PanLengthIncorrect(114),
    LuhnKeyIncorrect(115),
    EndOfValidityError(116),
    BinForbidden(117),
    BinRefused(118),
    CardForbidden(119),
    CardRefused(120),
    AuthorizationIncident(121),
    AuthorizationRefused(122),
    AuthorizationForbidden(123),
    AMOUNT_TOO_HIGH(124),
    AMOUNT_TOO_LOW(125),
    TrsToReverseNotFound(126),
    TrsAlreadyVoided(127),
    EffectiveDateNotReached(128),
    UserAbort(129),
    MerchantAbort(130),
    CvvInvalid(131),
    CardRemoved(132),
    OfflineTrs(133),
    ForeignCard(134),
    AidUnknown(135),
    DueDateAfterEndOfValidity(136),
    BinUnknown(137),
    THREE_D_AUTHENTICATION_NEEDED(138),
    INCORRECT_PASSWORD(139),
    LOCKED_ACCOUNT(140),
    SESSION_TIMEOUT(141),
    AUTHENTICATION_ERROR(142),
    UNKNOWN_ACCOUNT(143),
    NO_ACCESS(144),
    EXPIRED_PASSWORD(145),
    UNKNOWN_TERMINAL(146),
    UNKNOWN_TERMINAL_MODEL(147),
    INACTIVE_TERMINAL(148),
    STORE_UNKNOWN(149),
    STORE_EMPTY(150),
    UnknownKey(151),
    MAC_ERROR(152),
    SignError(153),
    Sys_Already(154),
    Sys_Forbidden(155),
    Sys_Inactive(156),
    Sys_Timeout(157),
    Sys_ConnectionError(158),
    Sys_CommunicationError(159),
    Sys_Busy(160),
    Sys_NepsaConnectionError(161),
    Reference_NotFound(162),
    Reference_NotClosed(163),
    Sys_NepsaTimeoutCompletion(164),
    OfflineRequirementsNotMet(165),
    InvalidMerchantTransactionID(166),
    InvalidMerchantPrivateData(167),
    POSMATE_CONNECTION_ERROR(168);

    private final int code;

    ExtendedResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The result with this code, or null. */
    public static ExtendedResult fromInt(int code) {
        for (ExtendedResult r : values()) {
            if (r.code == code) return r;
        }
        return null;
    }
}
