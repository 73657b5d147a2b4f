// Stand-in for the Sylavex client SDK (outside code): what the client hands back to the till.
package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

public interface UICallback {
    /** Blocks the client's thread until the till answers; null when it did not answer in time. */
    String postUIRequest(UIRequest uiRequest);

    void loginEnded(LoginResponse loginResponse);

    void transactionEnded(TransactionResponse transactionResponse);

    void getTerminalInformationEnded(TerminalInformation terminalInformation);

    void fetchLocalTransactionListEnded(int id);
}
