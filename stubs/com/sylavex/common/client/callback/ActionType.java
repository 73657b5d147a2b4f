// Stand-in for the Sylavex client SDK (outside code): kinds of request the terminal puts to the till.
package com.sylavex.common.client.callback;

public enum ActionType {
    MESSAGE,
    QUESTION,
    MENU
}
