/*
 * Imports serialized base data records carried by the first data entity of the operation, split
 * into main and referenced resource entries. Each entry marked UPDATE has its compressed payload
 * decoded and deserialized into an object of the entity named in the payload. That object is
 * matched to a local record by number, then copied into a new record or merged into the existing
 * one, and saved on its own. Every entry adds an info-level result entry tagged with its
 * collection prefix and row index. A running text summary of imported and failed rows becomes the
 * operation result message.
 */
package kd.epm.epbs.opplugin.dataimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataimport.FileResourceImportHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;

public class FileResourceImportOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FileResourceImportOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity of the operation is read.
        DynamicObject dynamicObject = e.getDataEntities()[0];
        DynamicObjectCollection mainResources = dynamicObject.getDynamicObjectCollection("main_resources");
        DynamicObjectCollection refResources = dynamicObject.getDynamicObjectCollection("ref_resources");
        // When both collections are empty, the method returns before any result entries or message
        // are set.
        if (mainResources.isEmpty() && refResources.isEmpty()) {
            return;
        }
        StringBuilder opDescription = new StringBuilder();
        // Main rows are processed before referenced rows. Because both calls append to the same
        // builder, the message lists main outcomes first.
        importData(mainResources, false, opDescription);
        importData(refResources, true, opDescription);
        OperationResult operationResult = this.getOperationResult();
        operationResult.setMessage(opDescription.toString());
    }

    private void importData(DynamicObjectCollection resources, boolean isref, StringBuilder opDescription) {
        // The prefix serves two purposes: it builds the field names, such as main_res_data, and it
        // becomes the entity key on each result entry.
        String type = isref ? "ref_" : "main_";
        OperationResult operationResult = this.getOperationResult();
        for (int i = 0; i < resources.size(); i++) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setEntityKey(type);
            // Row indexes restart at 0 for each collection. A main row and a ref row can share an
            // index and are told apart by the entity key.
            operateErrorInfo.setRowIndex(i);
            operateErrorInfo.setLevel(ErrorLevel.Info);
            DynamicObject resource = resources.get(i);
            String importType = resource.getString(type + "importing_operation");
            // Any value other than UPDATE, including null, marks the row OMITTED. Such rows add
            // nothing to the summary text.
            if (!"UPDATE".equals(importType)) {
                operateErrorInfo.setErrorCode("OMITTED");
                operationResult.addErrorInfo(operateErrorInfo);
                continue;
            }
            // These two are declared outside the try so the failure message can show whatever was
            // parsed before the exception. They stay null if decoding failed first.
            String entityName = null;
            Object number = null;
            try {
                // The stored text is trimmed, then decoded and unzipped into a JSON string.
                String dataStr = GZIPUtils.unZipAndBase64(resource.getString(type + "res_data").trim());
                // The entity key comes from the payload's "$entityname" field, not from the
                // operation.
                entityName = JSON.parseObject(dataStr, JSONObject.class).getString("$entityname");
                DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, dataStr);
                // An entity that is not a base data type fails this cast. The row is then reported
                // as FAILED by the catch below.
                BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityName);
                String numberProperty = dataEntityType.getNumberProperty();
                number = importObj.get(numberProperty);
                ICreateTimeProperty createTimeProperty = dataEntityType.getCreateTimeProperty();
                IDataEntityProperty createdByProperty = FileResourceImportHelper.getCreatedByProperty(dataEntityType);
                ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                // Falls back to "id" when the entity type has no primary key property.
                String pkKey = primaryKey != null ? primaryKey.getName() : "id";
                // The primary key and creator are never copied field by field from the imported
                // object.
                Set<String> ignoreKeys = new HashSet<>(Collections.singletonList(pkKey));
                if (createdByProperty != null) {
                    ignoreKeys.add(createdByProperty.getName());
                }
                // Looks for an existing local record with the same number. A null result leads to
                // creating a new record.
                DynamicObject dynamicObject = FileResourceImportHelper.getLocalDynamicObject(entityName, numberProperty, number, importObj);
                if (dynamicObject == null) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                    DynamicObjectUtils.copy(importObj, dynamicObject, ignoreKeys);
                    // A new record keeps the imported primary key. Its create time is set to the
                    // current time and its creator to the current user.
                    dynamicObject.set(pkKey, importObj.getPkValue());
                    if (createTimeProperty != null) {
                        dynamicObject.set(createTimeProperty.getName(), TimeServiceHelper.now());
                    }
                    if (createdByProperty != null) {
                        dynamicObject.set(createdByProperty.getName(), BusinessDataServiceHelper.loadSingle(UserUtils.getUserId(), "bos_user"));
                    }
                } else {
                    // An existing record also keeps its own create time, so only the other fields
                    // are overwritten.
                    if (createTimeProperty != null) {
                        ignoreKeys.add(createTimeProperty.getName());
                    }
                    DynamicObjectUtils.copy(importObj, dynamicObject, ignoreKeys);
                    if (createdByProperty != null) {
                        dynamicObject.set(createdByProperty.getName(), dynamicObject.get(createdByProperty.getName()));
                    }
                }
                DynamicObject finalDynamicObject = dynamicObject;
                // Each row is saved separately through TXUtils.requiresNew. A failure is caught
                // per row, and the remaining rows are still processed.
                TXUtils.requiresNew("isc.updateTableModel", tx -> SaveServiceHelper.save(new DynamicObject[]{finalDynamicObject}));
                // Only main rows are reported as success primary keys; referenced rows are saved
                // without being listed.
                if (!isref) {
                    operationResult.addSuccessPkId(dynamicObject.getPkValue());
                }
                operateErrorInfo.setErrorCode("SUCCESS");
                opDescription.append(String.format(ResManager.loadKDString("导入基础资料：%1$s，编码：%2$s，导入成功。", "FileResourceImportOp_1", "epm-epbs-opplugin"), entityName, number));
            } catch (Exception e) {
                log.info(e.getMessage());
                opDescription.append(String.format(ResManager.loadKDString("导入基础资料：%1$s，编码：%2$s，导入失败：%3$s。", "FileResourceImportOp_2", "epm-epbs-opplugin"), entityName, number, e.getMessage()));
                operateErrorInfo.setErrorCode("FAILED");
                operateErrorInfo.setMessage(e.getMessage());
            }
            // Saved and failed rows both add their entry here; omitted rows were added before
            // their continue.
            operationResult.addErrorInfo(operateErrorInfo);
        }
    }

}
