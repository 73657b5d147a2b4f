package fr.zalritia.core.printer.ticket_modele;

/**
 * Lignes d'articles d'une facture, version GL.
 */
public class LigneArticleFactureWrapperBlocGL extends LigneArticleGLWrapperBloc {

    @Override
    public BlocType getType() {
        return BlocType.LignesArticlesFactureGL;
    }
}
