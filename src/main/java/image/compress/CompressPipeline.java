package image.compress;

import annotations.NotNull;

import runtime.KotlinChecks;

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
        KotlinChecks.checkNotNullParameter(constraint, "constraint");
        constraints.add(constraint);
    }
}
