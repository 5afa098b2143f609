/*
 * Drives the import operation of epbs_fileresourceimport. Its entry rows carry an importing
 * operation and a resource payload, which zip encodes as gzip-compressed UTF-8 JSON in Base64. The
 * rows live in collections named by a prefix (main_ or ref_), and codes reads each row's outcome
 * code back from the error infos whose entity key equals that prefix. The first test checks that
 * UPDATE rows overwrite an existing resource matched by number, keeping its id, creator and create
 * time, and that they create a new resource with the payload's id. The second test checks that a
 * non-UPDATE row is OMITTED and an undecodable payload is FAILED.
 */
package kd.epm.epbs.opplugin.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FileResourceImportOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * Returns the Base64 text of the gzip bytes. The try block closes the gzip stream before
     * toByteArray, so the gzip trailer is already written into out.
     */
    private static String zip(String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Both the collection name and its field names are built from prefix, so main_ gives
     * main_resources, main_importing_operation and main_res_data.
     */
    private static void add(DynamicObject imp, String prefix, String operation, String data) {
        DynamicObject row = imp.getDynamicObjectCollection(prefix + "resources").addNew();
        row.set(prefix + "importing_operation", operation);
        row.set(prefix + "res_data", data);
    }

    private static DynamicObject resource(String number) {
        return BusinessDataServiceHelper.loadSingle("epbs_fileresource", "id",
                new QFilter("number", "=", number).toArray());
    }

    /**
     * Keeps the order of the error infos. The assertions compare whole lists, so they rely on that
     * order following row order, and they count SUCCESS rows among the error infos too.
     */
    private static List<String> codes(OperationResult result, String entityKey) {
        return result.getAllErrorInfo().stream().filter(e -> entityKey.equals(e.getEntityKey()))
                .map(OperateErrorInfo::getErrorCode).collect(Collectors.toList());
    }

    @Test
    void importUpdatesExistingAndCreatesNew() throws IOException {
        // A creator other than Fixture.userId and an epoch create time let the test tell kept
        // audit fields from overwritten ones.
        long otherUser = Fixture.save(Fixture.obj("bos_user", "u2", "other"));
        Date created = new Date(0);
        DynamicObject existing = Fixture.obj("epbs_fileresource", "R1", "old");
        existing.set("creator", otherUser);
        existing.set("createtime", created);
        long existingId = Fixture.save(existing);
        DynamicObject imp = BusinessDataServiceHelper.newDynamicObject("epbs_fileresourceimport");
        // The payload carries id 1, creator 5 and its own create time. None of these may land on
        // R1: it is matched by number, keeps its stored id, creator and createtime, and only its
        // name becomes new.
        add(imp, "main_", "UPDATE", zip("{\"$entityname\":\"epbs_fileresource\",\"id\":1,\"number\":\"R1\",\"name\":\"new\",\"creator\":5,\"createtime\":\"2030-01-01\"}"));
        // The Base64 text has a leading space and a trailing newline that must be tolerated. R2
        // does not exist yet, so it is created with the payload id 4711, Fixture.userId as creator
        // and a fresh create time.
        add(imp, "main_", "UPDATE", " " + zip("{\"$entityname\":\"epbs_fileresource\",\"id\":4711,\"number\":\"R2\",\"name\":\"added\"}") + "\n");

        OperationResult result = Fixture.run("import", "epbs_fileresourceimport", imp);

        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS"), codes(result, "main_"), Fixture.messages(result));
        DynamicObject updated = resource("R1");
        assertEquals(existingId, updated.getLong("id"));
        assertEquals("new", updated.getString("name"));
        assertEquals(otherUser, updated.getLong("creator"));
        assertEquals(created, updated.get("createtime"));
        DynamicObject added = resource("R2");
        assertEquals(4711L, added.getLong("id"));
        assertEquals("added", added.getString("name"));
        assertEquals(Fixture.userId, added.getLong("creator"));
        assertNotNull(added.get("createtime"));
        // Only the updated row's id is asserted among the success pk ids. The created row is
        // checked through the summary message that names its number.
        assertTrue(result.getSuccessPkIds().contains(existingId));
        assertTrue(result.getMessage().contains("编码：R2，导入成功"), result.getMessage());
    }

    @Test
    void rowsNotUpdateAreOmittedAndBadDataFails() throws IOException {
        DynamicObject imp = BusinessDataServiceHelper.newDynamicObject("epbs_fileresourceimport");
        // ADD stands for any operation other than UPDATE here: the row is skipped as OMITTED, and
        // R3 is never stored.
        add(imp, "ref_", "ADD", zip("{\"$entityname\":\"epbs_fileresource\",\"number\":\"R3\"}"));
        // This text does not decode as Base64 gzip, so the row reports FAILED with row index 1,
        // its zero-based position in ref_resources.
        add(imp, "ref_", "UPDATE", "not base64 gzip");

        OperationResult result = Fixture.run("import", "epbs_fileresourceimport", imp);

        assertEquals(Arrays.asList("OMITTED", "FAILED"), codes(result, "ref_"), Fixture.messages(result));
        OperateErrorInfo failed = result.getAllErrorInfo().get(1);
        assertEquals(1, failed.getRowIndex());
        assertNotNull(failed.getMessage());
        assertTrue(result.getMessage().contains("导入失败"), result.getMessage());
        assertFalse(QueryServiceHelper.exists("epbs_fileresource", new QFilter("number", "=", "R3").toArray()));
    }
}
