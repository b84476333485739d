package user;

/**
 * The user a connection starts for. Callers read the id as uid, userId or value.
 */
public class Uid {
    public final long uid;
    public final long userId;
    public final long value;

    /**
     * All three fields always hold the same value.
     */
    public Uid(long uid) {
        this.uid = uid;
        this.userId = uid;
        this.value = uid;
    }

    public static Uid of(long uid) {
        return new Uid(uid);
    }

    @Override
    public String toString() {
        return "Uid{" + uid + '}';
    }
}
