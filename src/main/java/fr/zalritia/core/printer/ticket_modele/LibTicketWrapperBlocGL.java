package fr.zalritia.core.printer.ticket_modele;

/**
 * Titre du ticket, version GL : meme mise en page que {@link LibTicketWrapperBloc}.
 */
public class LibTicketWrapperBlocGL extends LibTicketWrapperBloc {

    @Override
    public BlocType getType() {
        return BlocType.LibTicketGL;
    }
}
