/*
 * Payment block for NoteDeFrais models that differs only in the BlocType it reports.
 */
package fr.zalritia.core.printer.ticket_modele;

public class ReglementNoteWrapperBloc extends ReglementTicketWrapperBloc  {

    @Override
    public BlocType getType() {
        return BlocType.ReglementNoteDeFrais;
    }
}
