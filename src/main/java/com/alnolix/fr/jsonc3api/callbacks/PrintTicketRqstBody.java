package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;

/** Body of a PRINT_TICKET request: the ticket text. */
public class PrintTicketRqstBody extends Body{
    private String ticket;

    public PrintTicketRqstBody() {
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
