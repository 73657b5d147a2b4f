/* Stand-in for the terminal maker's PCL service SDK (outside code): input of a PCL payment transaction. */
package com.alnolix.pclservice;

public class TransactionIn {

    public enum OperationType {
        OPERATION_DEBIT("C"),
        OPERATION_CREDIT("D");

        private final String code_;

        OperationType(String code) {
            code_ = code;
        }

        @Override
        public String toString() {
            return code_;
        }
    }

    String amount;
    String termNum;
    String currencyCode;
    String operation;
    private String authorizationType;
    private String ctrlCheque;
    private String userData1;

    public void setAmount(String amount) { this.amount = amount; }
    public void setTermNum(String termNum) { this.termNum = termNum; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public void setOperation(String operation) { this.operation = operation; }
    public void setAuthorizationType(String authorizationType) { this.authorizationType = authorizationType; }
    public void setCtrlCheque(String ctrlCheque) { this.ctrlCheque = ctrlCheque; }
    public void setUserData1(String userData1) { this.userData1 = userData1; }
}
