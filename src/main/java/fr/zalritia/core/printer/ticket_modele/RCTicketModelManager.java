/*
 * Supplies the RC ticket model: its model type, the block instances used for headers, NoteFrais
 * lines and payments, and a default ordered block list. The NoteFrais header reuses the RC receipt
 * header, and NoteFrais lines use the V1 article block.
 */
package fr.zalritia.core.printer.ticket_modele;

import java.util.ArrayList;
import java.util.List;

public class RCTicketModelManager extends TicketModelManager {
    public RCTicketModelManager() {
    }

    @Override
    public LMBImpressionTicketModele.ImpressionTicketModelType getCaisseTicketModelType() {
        return LMBImpressionTicketModele.ImpressionTicketModelType.ticket_RC;
    }

    @Override
    public TicketWrapperBloc instanceEnteteBloc() {
        return new RCEnteteTicketWrapperBloc();
    }

    @Override
    public TicketWrapperBloc instanceEnteteNoteFraisBloc() {
        // NoteFrais tickets get the same header block type as receipts.
        return instanceEnteteBloc();
    }

    @Override
    public TicketWrapperBloc instanceLigneNoteFraisBloc() {
        return new LigneArticleV1TicketWrapperBloc();
    }

    @Override
    public TicketWrapperBloc instanceReglementBloc() {
        return new ReglementTicketWrapperBloc();
    }

    /**
     * Blocks print in list order: logo, label, RC header and client, article lines, total,
     * payments, VAT, barcode, NF signature, company identity and last the MessageAM block, with
     * SautLigne and Separateur blocks between groups. Because MessageAM is last, a separated
     * message's cut comes after the full ticket.
     */
    @Override
    public LMBImpressionTicketModele getDefaultTicketModel() {
        List<TicketWrapperBloc> thisBlocs = new ArrayList<>();
        thisBlocs.add(new LogoTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new LibTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new RCEnteteTicketWrapperBloc());
        thisBlocs.add(new ClientTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new SeparateurTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new LigneArticleV1TicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new SeparateurTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new TotalTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new ReglementTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new SeparateurTicketWrapperBloc());
        thisBlocs.add(new TVATicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new CodeBarreTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new SignatureNFTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());
        thisBlocs.add(new SautLigneTicketWrapperBloc());
        thisBlocs.add(new MessageAMTicketWrapperBloc());
        return LMBImpressionTicketModele.instanceDefaultModel("Ticket RC par défault", "DEFAULT_TICKET_RC", LMBImpressionTicketModele.ImpressionTicketModelType.ticket_RC, thisBlocs);
    }

}
