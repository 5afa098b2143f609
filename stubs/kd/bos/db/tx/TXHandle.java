package kd.bos.db.tx;

/** Stand-in for the host's transaction handle; it holds nothing here. */
public class TXHandle {

    public TXHandle(String name) {
    }
}
