/*
 * Abstract callback that receives an AMApplicationResult through onDone; each instance carries a
 * numeric id set at construction, and the ID_ constants supply distinct fixed values from 1 to 19
 * for that id.
 */
package fr.zalritia.core.process.animationMarketing;

public abstract class AMApplicationListener {

    public long id;

    /**
     * Each name has its own value; nothing here checks that an id passed to the constructor is one
     * of them.
     */
    public static final long ID_TicketRecyclerListAdapter    = 1;
    public static final long ID_panierdelete                 = 2;
    public static final long ID_checkauto                    = 3;
    public static final long ID_pupupencaissement            = 4;
    public static final long ID_ListenerUtils                = 5;
    public static final long ID_abstractpay                  = 6;
    public static final long ID_encaissement                 = 7;
    public static final long ID_encaissementclient           = 8;
    public static final long ID_paymentlistener              = 9;
    public static final long ID_RecoverPanierProcess         = 10;
    public static final long ID_transfertpanier              = 11;
    public static final long ID_phonemodifline               = 12;
    public static final long ID_addremiselayout              = 13;
    public static final long ID_couponactivity               = 14;
    public static final long ID_amview                       = 15;
    public static final long ID_ScanTicketView               = 16;
    public static final long ID_venteffect                   = 17;
    public static final long ID_universalsarche              = 18;
    public static final long ID_PanierDragSortAdapter        = 19;


    /**
     * idParent is unboxed into the primitive id, so a null argument throws NullPointerException.
     */
    public AMApplicationListener(Long idParent){
        this.id = idParent;
    }

    public abstract void onDone(AMApplicationResult result);
}
