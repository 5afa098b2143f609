package kd.epm.epbs.business.permission.model;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.util.UserUtils;

/**
 * Model permissions, kept as rows of epbs_modelperm: one row per user, model, app, entity and
 * permission item.
 */
public class ModelPermHelper {

    private static final String ENTITY = "epbs_modelperm";

    /**
     * True when the signed-in user holds the permission item on that entity of the model in the
     * given app.
     */
    public static boolean checkPermission(long modelId, String appPkId, String entity, String permItem) {
        // All five fields must match one row. Holding the item in another app or on another entity
        // does not count.
        QFilter filter = new QFilter("user", "=", UserUtils.getUserId())
                .and("model", "=", modelId)
                .and("appid", "=", appPkId)
                .and("entity", "=", entity)
                .and("permitem", "=", permItem);
        // Only existence is checked, so duplicate rows make no difference.
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    /**
     * Removes every permission row of the given models.
     */
    public static void delete(List<Long> modelIds) {
        // Rows of every user for these models are removed.
        DeleteServiceHelper.delete(ENTITY, new QFilter("model", "in", modelIds).toArray());
    }
}
