package olapserver;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OLAP server behind a data source: started in this process at a connection
 * string with a user and password, it accepts only those and keeps, per dimension number, the
 * member numbers written to it.
 */
public class OlapServer {

    private static final Map<String, OlapServer> SERVERS = new ConcurrentHashMap<>();

    private final String user;
    private final String password;
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    private OlapServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static OlapServer start(String connect, String user, String password) {
        OlapServer server = new OlapServer(user, password);
        SERVERS.put(connect, server);
        return server;
    }

    public static OlapServer connect(String connect, String user, String password) {
        OlapServer server = SERVERS.get(connect);
        if (server == null) {
            throw new IllegalStateException("no OLAP server at " + connect);
        }
        if (!server.user.equals(user) || !server.password.equals(password)) {
            throw new IllegalStateException("OLAP sign-in refused for " + user);
        }
        return server;
    }

    public void writeMembers(String dimensionNumber, Collection<String> memberNumbers) {
        members.put(dimensionNumber, new TreeSet<>(memberNumbers));
    }

    public Set<String> getMembers(String dimensionNumber) {
        return members.getOrDefault(dimensionNumber, new TreeSet<>());
    }
}
