package fr.zalritia.commons.activities.catalogue;

import android.content.Context;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.utils.DisplayUtils;

/**
 * How the catalogue shows its articles, from the display settings: the size of an article's
 * thumbnail (ROVERCASH_ARTICLE_IMAGE_SIZE, no image up to very big) and the way to navigate
 * (ROVERCASH_CATALOGUE_MODE_NAVIGATION). The size is read once and again after notifySizes.
 */
public class CatalogueAffichageParams {

    public enum CatalogueItemSize {
        NO_IMAGE("rovercash_no_article_image", 120, 8),
        VERY_SMALL("rovercash_article_image_size_very_small", 100, 6),
        SMALL("rovercash_article_image_size_small", 130, 8),
        MEDIUM("rovercash_article_image_size_medium", 160, 10),
        BIG("rovercash_article_image_size_big", 200, 12),
        VERY_BIG("rovercash_article_image_size_very_big", 250, 14);

        final String value;
        /** Width of a thumbnail, in dp. */
        final int widthDp;
        /** Longest reference that still fits on half a line of the thumbnail. */
        final int sizeRef;

        CatalogueItemSize(String value, int widthDp, int sizeRef) {
            this.value = value;
            this.widthDp = widthDp;
            this.sizeRef = sizeRef;
        }

        static CatalogueItemSize get(String value) {
            for (CatalogueItemSize size : values()) {
                if (size.value.equals(value)) {
                    return size;
                }
            }
            return SMALL;
        }
    }

    public enum NavigationMode {
        BARRE_CATEGORIE("rovercash_catalogue_mode_navigation_categs"),
        FAVORIS("rovercash_catalogue_mode_navigation_favoris"),
        ICONES("rovercash_catalogue_mode_navigation_icones"),
        HORIZONTAL("rovercash_catalogue_mode_navigation_horizontal"),
        DOSSIER("rovercash_catalogue_mode_navigation_dossier");

        final String value;

        NavigationMode(String value) {
            this.value = value;
        }

        public static boolean currentModeIs(NavigationMode mode) {
            return mode.value.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_CATALOGUE_MODE_NAVIGATION));
        }
    }

    private static CatalogueItemSize itemSize;

    /** The size setting may have changed: it is read again. */
    public static void notifySizes() {
        itemSize = CatalogueItemSize.get(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_IMAGE_SIZE));
    }

    public static CatalogueItemSize getCatalogueItemSize() {
        if (itemSize == null) {
            notifySizes();
        }
        return itemSize;
    }

    /** Width of a thumbnail, in pixels. */
    public static int getItemSize(Context context) {
        return DisplayUtils.convertDpToPixelInt(getCatalogueItemSize().widthDp, context);
    }

    public static int getItemViewSize(Context context, float ratio) {
        return (int) (getItemSize(context) * ratio);
    }

    public static int getSizeRef() {
        return getCatalogueItemSize().sizeRef;
    }
}
