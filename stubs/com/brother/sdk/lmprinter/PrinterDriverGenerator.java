/*
 * Stand-in for the Brother label printer SDK (PrinterDriverGenerator): a network channel opens
 * when the printer's address ("ip", or "ip:port" for another port than 9100) accepts a connection;
 * a Bluetooth channel needs an address.
 */
package com.brother.sdk.lmprinter;

import java.net.InetSocketAddress;
import java.net.Socket;

public class PrinterDriverGenerator {

    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        if (channel == null || channel.address == null || channel.address.isEmpty()) {
            return new PrinterDriverGenerateResult(null, new OpenChannelError(OpenChannelError.ErrorCode.OpenStreamFailure));
        }
        if (channel.type == Channel.ChannelType.Wifi) {
            try (Socket socket = new Socket()) {
                socket.connect(socketAddress(channel.address), 3000);
            } catch (Exception e) {
                return new PrinterDriverGenerateResult(null, new OpenChannelError(OpenChannelError.ErrorCode.Timeout));
            }
        }
        return new PrinterDriverGenerateResult(new PrinterDriver(channel), new OpenChannelError(OpenChannelError.ErrorCode.NoError));
    }

    static InetSocketAddress socketAddress(String address) {
        int colon = address.lastIndexOf(':');
        return colon > 0 ? new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))
                : new InetSocketAddress(address, 9100);
    }
}
