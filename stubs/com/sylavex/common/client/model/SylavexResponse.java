// Stand-in for the Sylavex client SDK (outside code): result code ("Success" or not) and extended result codes.
package com.sylavex.common.client.model;

import java.util.ArrayList;
import java.util.List;

public class SylavexResponse {
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";

    private final String resultCode;
    private final List<Integer> extendedResult;

    public SylavexResponse(String resultCode, List<Integer> extendedResult) {
        this.resultCode = resultCode;
        this.extendedResult = extendedResult == null ? new ArrayList<>() : extendedResult;
    }

    public boolean isSuccessful() {
        return SUCCESS.equals(resultCode);
    }

    public String getResultCode() {
        return resultCode;
    }

    public List<Integer> getExtendedResultList() {
        return extendedResult;
    }

    /** The first extended code, or null when there is none or it is unknown. */
    public ExtendedResult getExtendedResultCode() {
        return extendedResult.isEmpty() ? null : ExtendedResult.fromInt(extendedResult.get(0));
    }

    @Override
    public String toString() {
        return "resultCode:" + resultCode + "\nextendedResult:" + extendedResult + "\n";
    }
}
