/*
 * Checks data source entities before they are saved. Number, name and server address must be
 * filled, and the number must not belong to another epbs_datasource row. The connection the entity
 * describes must also answer an online test. Each entity is checked on its own, and any failure is
 * attached to that entity through addErrorMessage.
 */
package kd.epm.epbs.opplugin.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.util.OlapManagerHelper;

public class DataSourceValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] ed = getDataEntities();
        for (ExtendedDataEntity entity : ed) {
            DynamicObject dot = entity.getDataEntity();
            String dataconnect = dot.getString("dataconnect");
            String serveraddress = dot.getString("serveraddress");
            String username = dot.getString("username");
            String password = dot.getString("password");
            String number = dot.getString("number");
            String name = dot.getString("name");
            // Checks run in order and stop at the first failure, so at most one message is reported
            // for each entity.
            if(StringUtils.isEmpty(number)) {
                addErrorMessage(entity, ResManager.loadKDString("编码未填写。", "DataSourceValidator_1", "epm-epbs-opplugin", new Object[0]));
                continue;
            }
            if(StringUtils.isEmpty(name)) {
                addErrorMessage(entity, ResManager.loadKDString("名称未填写。", "DataSourceValidator_2", "epm-epbs-opplugin", new Object[0]));
                continue;
            }
            if(StringUtils.isEmpty(serveraddress)) {
                addErrorMessage(entity, ResManager.loadKDString("服务器地址未填写。", "DataSourceValidator_3", "epm-epbs-opplugin", new Object[0]));
                continue;
            }
            // The id filter leaves out the entity's own row, so saving an existing record again
            // with its unchanged number does not count as a duplicate.
            QFilter qFilter = new QFilter("number","=",number);
            QFilter notSelfFilter = new QFilter("id","!=",dot.getLong("id"));
            boolean exists = QueryServiceHelper.exists("epbs_datasource", new QFilter[]{qFilter,notSelfFilter});
            if (exists) {
                addErrorMessage(entity, ResManager.loadKDString("编码重复。", "DataSourceValidator_4", "epm-epbs-opplugin", new Object[0]));
                continue;
            }
            // Only the local variable is encrypted, not the entity field, so DatasourceModel gets
            // the password in the same AES form the save operation stores.
            password = EncrypterFactory.getAesEncrypter().encrypt(password);
            // Only dataconnect, username and the encrypted password go into the model;
            // serveraddress is checked for emptiness above but is not passed here. As the last
            // check, a failure needs no continue.
            boolean isOnline = OlapManagerHelper.testIsOnline(new DatasourceModel(dataconnect,username,password));
            if(!isOnline) {
                addErrorMessage(entity,ResManager.loadKDString("连接失败。","DataSourceValidator_5","epm-epbs-opplugin",new Object[0]));
            }
        }
    }

}
