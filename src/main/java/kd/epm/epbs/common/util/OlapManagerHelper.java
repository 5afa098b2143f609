package kd.epm.epbs.common.util;

import kd.bos.encrypt.EncrypterFactory;
import kd.epm.epbs.common.ds.DatasourceModel;
import olapserver.OlapServer;

/**
 * Access to the OLAP server of a data source.
 */
public class OlapManagerHelper {

    /**
     * Whether the OLAP server of the data source accepts a connection with its user and password.
     * The password is given encrypted, as it is stored.
     */
    public static boolean testIsOnline(DatasourceModel datasource) {
        try {
            String password = EncrypterFactory.getAesEncrypter().decrypt(datasource.getPassword());
            OlapServer.connect(datasource.getConnect(), datasource.getUser(), password);
            return true;
        } catch (Exception e) {
            // Any failure, decryption included, reads as offline; the cause is not kept.
            return false;
        }
    }
}
