/*
 * Holds the pack size of a bulk run and whether it is the initial synchronization. A run counts as
 * fast only when it is not initial and its pack size equals the ULTRA_FAST value. getBackground
 * chooses a size per message, and setFast switches the size and sets changeMode.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import fr.zalritia.core.config.variable.datas.ConfigAPK;

public class BulkParams {

    public enum PackSize {
        ULTRA_FAST(30000),
        BACKGROUND(100);

        public int packSize;

        PackSize(int packSize) {
            this.packSize = packSize;
        }
    }

    public int packSize;
    public boolean initial;
    public boolean changeMode = false;

    private BulkParams(boolean initial, int packSize) {
        this.initial = initial;
        this.packSize = packSize;
    }

    private BulkParams(boolean initial, PackSize packSize) {
        this(initial, packSize.packSize);
    }

    public static BulkParams getBackground(Long idCom) {
        boolean isFast = BulkFastParams.getInstance().isFast(idCom);
        int packSize = isFast ? PackSize.ULTRA_FAST.packSize : ConfigAPK.BulkReception.getNbSplitLines();
        return new BulkParams(false, packSize);
    }

    public static BulkParams forSynchro() {
        return new BulkParams(true, PackSize.ULTRA_FAST);
    }

    public void setFast(boolean fast) {
        this.packSize = fast ? PackSize.ULTRA_FAST.packSize : ConfigAPK.BulkReception.getNbSplitLines();
        this.changeMode = true;
    }

    public boolean isFast() {
        // For example, forSynchro uses pack size 30000 but is initial, so it is never fast.
        return initial == false && this.packSize == PackSize.ULTRA_FAST.packSize;
    }
}
