package fr.zalritia.tpe.operationResult;

import fr.zalritia.tpe.PaymentDevice;

/**
 * Résultat d'un contrôle de chèque : le terminal qui l'a fait traduit son résultat en statut.
 */
public abstract class OnControleChequeResult implements OperationListener {

    public enum ControleCheque {
        OK,
        KO,
        DEGRADE
    }

    private final PaymentDevice device;

    public OnControleChequeResult(PaymentDevice device) {
        this.device = device;
    }

    @Override
    public void onResult(OperationResult operationResult) {
        onControleChequeResult(operationResult, device.getControleCheque(operationResult));
    }

    public abstract void onControleChequeResult(OperationResult result, ControleCheque controleCheque);
}
