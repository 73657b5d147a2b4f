/*
 * Stand-in for the payment SDK's base response (outside code): the result code and the list of
 * extended result codes that every response carries.
 */
package com.sylavex.common.client.model;

import java.util.ArrayList;
import java.util.List;

public class SylavexResponse {

    private final String resultCode;
    private final List<Integer> extendedResultList;

    public SylavexResponse(String resultCode, List<Integer> extendedResult) {
        this.resultCode = resultCode;
        this.extendedResultList = extendedResult != null ? extendedResult : new ArrayList<>();
    }

    public List<Integer> getExtendedResultList() {
        return extendedResultList;
    }

    /** The first extended result, or null when there is none or its code is unknown. */
    public ExtendedResult getExtendedResultCode() {
        return extendedResultList.isEmpty() ? null : ExtendedResult.fromInt(extendedResultList.get(0));
    }

    public boolean isSuccessful() {
        return "Success".equals(resultCode);
    }

    @Override
    public String toString() {
        return "resultCode:" + resultCode + '\n' + "extendedResult:" + extendedResultList + '\n';
    }
}
