/*
 * Tests the save operation on epbs_datasource against an OlapServer that setUp starts at CONNECT
 * with user olap and password secret, so only sources with that password can connect. A saved
 * password must be stored AES-encrypted, readable back through EncrypterFactory, while the saved
 * object keeps the plain text. Saving a stored source again must not count as a duplicate. A batch
 * with a repeated number and a failing connection is refused with both messages.
 */
package kd.epm.epbs.opplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import olapserver.OlapServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataSourceSaveOpTest {

    /**
     * Every source built by dataSource points here, so whether it connects depends only on its
     * username and password.
     */
    private static final String CONNECT = "olap://ds-test:7000";

    @BeforeEach
    void setUp() {
        Fixture.reset();
        OlapServer.start(CONNECT, "olap", "secret");
    }

    private static DynamicObject dataSource(String number, String password) {
        DynamicObject ds = Fixture.obj("epbs_datasource", number, number + " name");
        ds.set("serveraddress", "10.0.0.1");
        ds.set("dataconnect", CONNECT);
        ds.set("username", "olap");
        ds.set("password", password);
        return ds;
    }

    private static long count(String number) {
        return QueryServiceHelper.query("epbs_datasource", "id", new QFilter("number", "=", number).toArray()).size();
    }

    @Test
    void saveStoresEncryptedPassword() {
        DynamicObject ds = dataSource("DS1", "secret");
        DynamicObject second = dataSource("DS2", "secret");

        OperationResult result = Fixture.run("save", "epbs_datasource", ds, second);

        assertTrue(result.isSuccess(), Fixture.messages(result));
        for (DynamicObject saved : new DynamicObject[]{ds, second}) {
            // Reads the stored column by id, because the saved object itself still holds the plain
            // password.
            String stored = QueryServiceHelper.queryOne("epbs_datasource", "password",
                    new QFilter("id", "=", saved.getPkValue()).toArray()).getString("password");
            assertNotEquals("secret", stored);
            assertEquals("secret", EncrypterFactory.getAesEncrypter().decrypt(stored));
            assertEquals("secret", saved.getString("password"));
        }
        // Saving the stored source again is no duplicate of itself.
        ds.set("name", "renamed");
        assertTrue(Fixture.run("save", "epbs_datasource", ds).isSuccess());
        // A count of 1 for DS1 shows the second save updated the row in place and did not add one.
        assertEquals(1, count("DS1"));
    }

    @Test
    void duplicateNumberAndFailedConnectionAreRefused() {
        assertTrue(Fixture.run("save", "epbs_datasource", dataSource("DS1", "secret")).isSuccess());

        // Every data source of the batch is checked.
        OperationResult result = Fixture.run("save", "epbs_datasource",
                dataSource("DS1", "secret"), dataSource("DS2", "wrong"));

        assertFalse(result.isSuccess());
        assertTrue(Fixture.messages(result).contains("编码重复。"), Fixture.messages(result));
        assertTrue(Fixture.messages(result).contains("连接失败。"), Fixture.messages(result));
        assertEquals(1, count("DS1"));
        assertEquals(0, count("DS2"));
    }
}
