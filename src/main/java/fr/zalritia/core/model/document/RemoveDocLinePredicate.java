/*
 * Filters document lines by passing each one, with a shared flag and a target line fixed at
 * construction, to LMDocument.isLineToRemove.
 */
package fr.zalritia.core.model.document;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

public final class RemoveDocLinePredicate implements Predicate {
    /**
     * The caller's own AtomicBoolean is held by reference, so any change isLineToRemove makes to
     * it is visible to whoever passed it in.
     */
    public final AtomicBoolean removed;
    public final LMBDocLineStandard toRemove;

    public RemoveDocLinePredicate(AtomicBoolean removed, LMBDocLineStandard toRemove) {
        this.removed = removed;
        this.toRemove = toRemove;
    }

    /**
     * and, negate and or reuse Predicate's own default implementations.
     */
    @Override
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    @Override
    public Predicate negate() {
        return Predicate.super.negate();
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    /**
     * Each candidate line is handed, with both captured values, to
     * LMDocument.isLineToRemove.
     */
    @Override
    public final boolean test(Object obj) {
        // An element that is not an LMBDocLine makes this cast throw ClassCastException.
        return LMDocument.isLineToRemove(this.removed, this.toRemove, (LMBDocLine) obj);
    }
}
