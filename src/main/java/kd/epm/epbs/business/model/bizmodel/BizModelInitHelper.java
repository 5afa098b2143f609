package kd.epm.epbs.business.model.bizmodel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import olapserver.OlapServer;

/**
 * Keeps the stored data of business models and the OLAP server in step with dimension members.
 */
public class BizModelInitHelper {

    /**
     * Deletes the business model's stored rows whose column for the dimension holds one of the
     * given member numbers. Nothing happens when the table or that column does not exist.
     */
    public static void batchDropDimensionMembers(long modelId, Long bizModelId, String dimNumber, Set<String> numbers) {
        // A null cube number means the business model has no storage table yet. An empty set would
        // otherwise build an invalid "IN ()".
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelMap().get(bizModelId);
        if (bizModel.getCubeNumber() == null || numbers.isEmpty()) {
            return;
        }
        // Looks up the stored table and column names, which may differ in case from the numbers.
        String[] names = DB.query(BizModelServiceHelper.ROUTE, "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ? AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
                new Object[]{bizModel.getCubeNumber().toUpperCase(Locale.ROOT), dimNumber.toUpperCase(Locale.ROOT)},
                rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
        // No matching table and column means the dimension is not stored in this cube, so there is
        // nothing to delete.
        if (names == null) {
            return;
        }
        // One placeholder per number, so three numbers give "?,?,?". The numbers are bound as
        // parameters. The table and column names cannot be bound, so they are quoted instead.
        String placeholders = String.join(",", Collections.nCopies(numbers.size(), "?"));
        DB.execute(BizModelServiceHelper.ROUTE, "DELETE FROM " + BizModelServiceHelper.quote(names[0])
                + " WHERE " + BizModelServiceHelper.quote(names[1]) + " IN (" + placeholders + ")", numbers.toArray());
    }

    /**
     * Writes the dimension's member numbers to the OLAP server of the model's data source, under
     * the dimension number. Nothing happens when the model has no data source.
     */
    public static void updateOLAPBase(long modelId, long dimensionId) {
        // A datasource of 0 means none is set. The model row missing entirely is treated the same
        // way.
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "datasource", new QFilter("id", "=", modelId).toArray());
        if (model == null || model.getLong("datasource") == 0) {
            return;
        }
        DynamicObject datasource = QueryServiceHelper.queryOne("epbs_datasource", "dataconnect,username,password",
                new QFilter("id", "=", model.getLong("datasource")).toArray());
        // The password is stored encrypted.
        String password = EncrypterFactory.getAesEncrypter().decrypt(datasource.getString("password"));
        // A new connection is opened on each call, using the decrypted password.
        OlapServer server = OlapServer.connect(datasource.getString("dataconnect"), datasource.getString("username"), password);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // A number shows up once even when several views hold the member.
        Set<String> memberNumbers = new LinkedHashSet<>();
        // The model cache and member cache are read here, so the members written are those the
        // cache holds.
        for (MemberBean member : EpbsMemberCacheHelper.get(modelId, dimensionId).getMemberMap().values()) {
            memberNumbers.add(member.getNumber());
        }
        // Numbers go in the order the member map yields them, keeping each number's first
        // occurrence.
        server.writeMembers(modelCache.getDimensionById(dimensionId).getNumber(), memberNumbers);
    }
}
