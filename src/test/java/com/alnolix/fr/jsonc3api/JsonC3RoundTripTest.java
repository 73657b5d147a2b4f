/*
 * Round-trips a debit through the JSON layer for protocol V1_0. A filled JC3ApiC3Cmde is built to
 * JSON by Builder, parsed back by Parser and converted to a command again. A response built for it
 * takes the same path. The assertions check that amount, currency, operation, error code and
 * authorisation number survive both trips.
 */
package com.alnolix.fr.jsonc3api;

import static org.junit.Assert.assertEquals;

import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations;
import com.alnolix.fr.jsonc3api.command.C3CommandBody;
import com.alnolix.fr.jsonc3api.command.C3ResponseBody;

import org.junit.Test;

public class JsonC3RoundTripTest {

    @Test
    public void debitCommandAndResponseRoundTrip() throws Exception {
        JC3ApiC3Cmde cmde = new JC3ApiC3Cmde("00000001");
        // fillC3Cmde sets the operation fields, so findOperation can recognise DEBIT after the
        // trip.
        C3Operations.C3_OPERATION_DEBIT.fillC3Cmde(cmde);
        cmde.setcAmount("1234");
        cmde.setcCurrency("978");
        Builder builder = new Builder(Enums.ProtocolVersions.V1_0, null);

        Message command = Parser.parseJsonCommand(builder.buildJsonC3Command(cmde, null), null);
        assertEquals(Enums.Events.C3COMMAND, command.getEvent());
        JC3ApiC3Cmde back = C3CommandBody.toC3Command((C3CommandBody) command.getBody(), Enums.ProtocolVersions.V1_0, false, null);
        assertEquals(cmde.getcAmount(), back.getcAmount());
        assertEquals("978", back.getcCurrency());
        assertEquals(C3Operations.C3_OPERATION_DEBIT, C3Operations.findOperation(back));

        JC3ApiC3Rspn rspn = new JC3ApiC3Rspn();
        rspn.setcAmount("000000001234");
        rspn.setcCurrencyCode("978");
        rspn.setcC3ErrorInt(0);
        rspn.setcResponseCodeInt(0);
        rspn.setcNumAuto("000042");
        Message response = Parser.parseJsonResponse(builder.buildJsonC3Response(cmde, rspn), null);
        JC3ApiC3Rspn rspnBack = C3ResponseBody.toC3Response((C3ResponseBody) response.getBody(), Enums.ProtocolVersions.V1_0, false, null);
        // The twelve-digit amount is expected back unchanged.
        assertEquals("000000001234", rspnBack.getcAmount());
        assertEquals(0, rspnBack.getcC3ErrorInt());
        // Compared after trim, so padding around the number does not count.
        assertEquals("000042", rspnBack.getcNumAuto().trim());
    }
}
