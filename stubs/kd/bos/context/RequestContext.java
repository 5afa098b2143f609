package kd.bos.context;

/**
 * Stand-in for the host's request context. Sign-in is not rebuilt: it holds the id of the
 * signed-in user, which the example or a test sets.
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private volatile long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
