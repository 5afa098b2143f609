/*
 * Deletes base data objects. It registers BaseObjectDeleteValidator for the delete operation.
 * After the delete transaction ends, it removes rows in three related tables, keyed by the deleted
 * objects' primary keys.
 */
package kd.epm.epbs.opplugin.bd.manager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.opplugin.bd.manager.validator.BaseObjectDeleteValidator;

public class BaseObjectDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        e.addValidator(new BaseObjectDeleteValidator());

    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);


    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);

        // A null or empty batch skips every cleanup delete.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (Objects.nonNull(dataEntities) && dataEntities.length > 0) {

            // These are the raw primary key values of the deleted objects. They feed both the
            // field-id lookup and the two filters below.
            List<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());

            // 删除实体范围

            List<Long> idList = ManageHelper.getCentryentityFiledIds(ids);

            // Relation rows are matched by the field ids that ManageHelper returns for the
            // objects, not by the object ids themselves.
            QFilter filter = new QFilter("fieldid", "in", idList);

            DeleteServiceHelper.delete("epbs_basedatarelation", filter.toArray());

            // Base data rows point back to their object through objectid.
            filter = new QFilter("objectid", "in", ids);

            DeleteServiceHelper.delete("epbs_basedata", filter.toArray());


            // This removes the object rows themselves from epbs_basedataobject, the same entity
            // whose enable flag the validator checks.
            filter = new QFilter("id", "in", ids);

            DeleteServiceHelper.delete("epbs_basedataobject", filter.toArray());

        }

    }

}
