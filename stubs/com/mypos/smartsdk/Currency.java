// Stand-in for the myPOS Smart SDK (outside code): currencies the myPOS app takes.
package com.mypos.smartsdk;

public enum Currency {
    EUR, RON, USD, GBP, BGN, DKK, PLN, CZK, SEK, CHF, HUF, NOK, HRK, ISK
}
