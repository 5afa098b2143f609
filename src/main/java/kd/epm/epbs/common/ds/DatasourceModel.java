package kd.epm.epbs.common.ds;

/**
 * Connection settings of a data source: the OLAP server's connection string, user and password.
 */
public class DatasourceModel {

    /**
     * The password is kept exactly as given. This class does no encryption or decryption.
     */
    private final String connect;

    private final String user;

    private final String password;

    /**
     * All three values are fixed at construction.
     */
    public DatasourceModel(String connect, String user, String password) {
        this.connect = connect;
        this.user = user;
        this.password = password;
    }

    public String getConnect() {
        return connect;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
