/*
 * Rejects deleting dimensions that DimDeleteRefHelper reports as referenced. The checks are
 * skipped when the operation option valid is set to anything other than "1". Each row is re-read
 * by id, missing rows are skipped, and the helper's message is placed before the refusal text.
 */
package kd.epm.epbs.opplugin.model.dimension.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.dimension.DimDeleteRefHelper;
import kd.epm.epbs.business.model.dimension.DimRefResult;

public class DimensionDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		if (extendedDataEntities == null) {
			return;
		}
		// The default "1" means the checks run when the caller sets no option. DimensionDeleteOp
		// passes "0" on its nested structure-view delete.
		String validPreset = getOption().getVariableValue("valid", "1");
		boolean isCheck = "1".equals(validPreset);
		if (!isCheck) {
			return;
		}

		for (int i = 0; i < dataEntities.length; i++) {

			DynamicObject dot = dataEntities[i].getDataEntity();
			DynamicObject dimension = QueryServiceHelper.queryOne(this.getEntityKey(), "id,number,name,issysdimension,model", new QFilter("id", "in", dot.getLong("id")).toArray());
			if (dimension == null) {
				continue;
			}
			long id = dimension.getLong("id");
			long modelid = dimension.getLong("model");
			// The check is scoped by both the dimension id and the model id taken from the stored
			// row.
			DimRefResult refResult = DimDeleteRefHelper.getInstance(id, modelid).hasRef();
			if (refResult.isHasRef()) {
				this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%s不允许删除。", "DimensionDeleteValidator_1", "epm-epbs-opplugin", new Object[0]), refResult.getMsg()));
			}
		}
	}
}
