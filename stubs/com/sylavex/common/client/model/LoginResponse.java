// Stand-in for the Sylavex client SDK (outside code).
package com.sylavex.common.client.model;

import java.util.List;

public class LoginResponse extends SylavexResponse {
    public LoginResponse(String resultCode, List<Integer> extendedResult) {
        super(resultCode, extendedResult);
    }

    @Override
    public String toString() {
        return "LoginResponse:\n" + super.toString();
    }
}
