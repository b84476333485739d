/*
 * Collects compression constraints in the order they are added. Each extension helper in this
 * package appends one constraint through addConstraint, and getConstraints returns that same
 * mutable list.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class CompressPipeline {
    @NotNull
    public final List<CompressConstraint> constraints = new ArrayList();

    @NotNull
    public final List<CompressConstraint> getConstraints() {
        return constraints;
    }

    public final void addConstraint(@NotNull CompressConstraint constraint) {
        Intrinsics.checkNotNullParameter(constraint, "constraint");
        constraints.add(constraint);
    }
}
