package fr.zalritia.commons.activities.phone;

import fr.zalritia.commons.activities.clients.ClientAdvanceResearchActivity;

/**
 * Advanced client search of the phone directory, the same form as the tablet's.
 */
public class PClientAdvanceResearch extends ClientAdvanceResearchActivity {
}
