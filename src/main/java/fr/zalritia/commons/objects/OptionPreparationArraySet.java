package fr.zalritia.commons.objects;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The preparations of an article in a sale: addOptions gathers a preparation into an existing one
 * with the same options (their quantities added) instead of listing it twice.
 */
public class OptionPreparationArraySet<T extends OptionPreparation> extends ArrayList<T> {

    public OptionPreparationArraySet() {
        super();
    }

    public OptionPreparationArraySet(Collection<? extends T> options) {
        super(options == null ? new ArrayList<T>() : options);
    }

    public void addOptions(T option) {
        for (T existing : this) {
            if (existing.sameOptionsAs(option)) {
                existing.qty = existing.qty.add(option.qty);
                return;
            }
        }
        add(option);
    }
}
