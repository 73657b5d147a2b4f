package fr.zalritia.tpe.operationResult;

/**
 * Reçoit le résultat d'une opération de terminal (succès ou erreur), une fois, sur le thread
 * principal.
 */
public interface OperationListener {
    void onResult(OperationResult operationResult);
}
