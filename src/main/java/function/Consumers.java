package function;

/**
 * Shared body of SeqConsumer.andThen.
 */
public final class Consumers {

    private Consumers() {
    }

    /**
     * Runs self, then after, on the same element.
     */
    public static <T> SeqConsumer<T> andThen(final SeqConsumer<T> self, final SeqConsumer<? super T> after) {
        Preconditions.checkNotNull(after);
        return t -> {
            // If self throws, after is skipped for that element.
            self.accept(t);
            after.accept(t);
        };
    }
}
