package fr.zalritia.commons.activities.encaissement.paymentPopup;

/**
 * The content of a payment popup (PopupAbstractPayActivity): its layout, put in the popup's
 * content zone, then init binds the views and fillContent shows the amounts. The popup tells it
 * what became of the payment. Subclasses are inner classes of their popup and look their views up
 * through it.
 */
public abstract class PaymentContentViewHolder {

    protected abstract int getLayoutResId();

    protected abstract void init();

    protected void fillContent() throws PopupAbstractPayActivity.PayException {
    }

    /** The typed amount is taken into account (validation key or button). */
    protected void onValidate() {
    }

    /** The checks let the payment through: the content adds it. */
    protected void onFinishWithReglementToAdd() {
    }

    /**
     * Nothing was added. @return true when the content handles it itself, false to let the popup
     * close.
     */
    protected boolean onReglementNotAdded() {
        return false;
    }
}
