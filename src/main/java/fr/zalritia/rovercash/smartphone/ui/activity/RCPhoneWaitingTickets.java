package fr.zalritia.rovercash.smartphone.ui.activity;

import fr.zalritia.commons.activities.phone.PhoneWaitingTickets;

/**
 * The application's list of waiting tickets on phone: the shared screen as it is.
 */
public class RCPhoneWaitingTickets extends PhoneWaitingTickets {
}
