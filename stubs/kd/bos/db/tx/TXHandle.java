package kd.bos.db.tx;

/** Stand-in for the host's transaction handle; the in-memory store has no rollback. */
public class TXHandle {

    private final String name;

    public TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
