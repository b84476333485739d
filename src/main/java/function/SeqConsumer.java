package function;

/**
 * Callback for one element at a time.
 */
public interface SeqConsumer<T> {

    void accept(T t);

    /**
     * The result runs this consumer first; if it throws, after is skipped.
     */
    default SeqConsumer<T> andThen(SeqConsumer<? super T> after) {
        return Consumers.andThen(this, after);
    }
}
