/*
 * Stand-in for the Bixolon BXL config library: a reply to the network search. The reply starts
 * with the expected response header; the four bytes after it are the printer's IPv4 address.
 */
package com.bxl.config.util;

public class SearchResponse {

    private final String ipAddress;

    public SearchResponse(byte[] expectedHeader, byte[] data) {
        String ip = "";
        int n = expectedHeader == null ? 0 : expectedHeader.length;
        boolean match = data != null && data.length >= n + 4;
        for (int i = 0; match && i < n; i++) {
            match = data[i] == expectedHeader[i];
        }
        if (match) {
            ip = (data[n] & 0xFF) + "." + (data[n + 1] & 0xFF) + "." + (data[n + 2] & 0xFF) + "." + (data[n + 3] & 0xFF);
        }
        this.ipAddress = ip;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
