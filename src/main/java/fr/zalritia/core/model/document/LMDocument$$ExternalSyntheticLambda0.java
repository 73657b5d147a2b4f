package fr.zalritia.core.model.document;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * Predicate built for LMDocument.removeDocLine. It captures the flag and the line passed to the
 * constructor.
 */
public final /* synthetic */ class LMDocument$$ExternalSyntheticLambda0 implements Predicate {
    public final /* synthetic */ AtomicBoolean f$0;
    public final /* synthetic */ LMBDocLineStandard f$1;

    public /* synthetic */ LMDocument$$ExternalSyntheticLambda0(AtomicBoolean atomicBoolean, LMBDocLineStandard lMBDocLineStandard) {
        this.f$0 = atomicBoolean;
        this.f$1 = lMBDocLineStandard;
    }

    /**
     * and, negate and or reuse Predicate's own default implementations.
     */
    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate.super.negate();
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    /**
     * Each candidate line is handed, with both captured values, to
     * LMDocument._lambda$removeDocLine$0.
     */
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return LMDocument._lambda$removeDocLine$0(this.f$0, this.f$1, (LMBDocLine) obj);
    }
}
