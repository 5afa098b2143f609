/*
 * Checks import schemes before they are enabled. The operation plugin registers one validator. For
 * each selected scheme, that validator reloads the data model, sheet, attachments, start column
 * and column-mapping entries by primary key, then runs the data model, attachment and mapping
 * checks in turn. The checks do not stop one another, so one scheme can collect errors from all
 * three, and each message is prefixed with the scheme number.
 */
package kd.epm.epdm.opplugin.importscheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;

/**
 * 启用操作插件
 *
 */
public class EPDMImportSchemeEnableOp extends AbstractOperationServicePlugIn {

	/**
	 * Validators added here run as part of the enable operation; each message is added against the
	 * data entity passed to addErrorMessage.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// 启用前校验方案信息
		e.getValidators().add(new AbstractValidator() {

			// 校验方案信息
			@Override
			public void validate() {

				ExtendedDataEntity[] dataEntities = this.getDataEntities();

				// 字段标识
				String fieldName = "entryentity.fieldname";
				// 直接赋值
				String staticValue = "entryentity.value";
				// 模板列名
				String colName = "entryentity.colname";
				// 是否候选键
				String isCandidateKey = "entryentity.iscandidatekey";
				// 是否必录
				String isRequired = "entryentity.isrequired";
				// 默认值
				String defaultValue = "entryentity.defaultvalue";

				for (ExtendedDataEntity dataEntity : dataEntities) {

					Object pkId = dataEntity.getBillPkId();
					Object number = dataEntity.getValue("number");
					// Only these properties are loaded, so a new check that reads another scheme
					// field must add it here; the entry fields are named by their entryentity
					// paths so that the mapping rows load too.
					String properties = String.join(",", "datamodel", "sheet", "attachment", "startcol", fieldName,
							staticValue, colName, isCandidateKey, isRequired, defaultValue);
					// Loads the saved scheme by the bill primary key and the entity name of the
					// data entity being enabled.
					DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId,
							dataEntity.getDataEntity().getDynamicObjectType().getName(), properties);

					// data model
					dataModelCheck(dataEntity, number, scheme);
					// attachment
					attachmentCheck(dataEntity, number, scheme);
					// entity
					entityCheck(dataEntity, number, scheme);

				}
			}

			private void attachmentCheck(ExtendedDataEntity dataEntity, Object number, DynamicObject scheme) {
				String sheet = scheme.getString("sheet");
				DynamicObjectCollection attDynCollection = scheme.getDynamicObjectCollection("attachment");
				if (attDynCollection.isEmpty()) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("%1$s：附件不能为空。", "EPDMImportSchemeEnableOp_1",
									"epm-epbs-opplugin"), number));
				} else {

					// 只校验第一个附件
					DynamicObject firstAttDyn = attDynCollection.get(0);
					// Excel sources take the start column as letters and other sources take it as
					// a number. For example, "AB" passes for xlsx, "A1" fails at '1', and "3"
					// passes for a non-Excel file. An empty start column passes both loops.
					String startCol = scheme.getString("startcol");
					DynamicObject att = firstAttDyn.getDynamicObject("fbasedataid");

					// Only the exact types "xls" and "xlsx" count as Excel; the comparison is
					// case-sensitive.
					String type = att.getString("type");
					if ("xls".equals(type) || "xlsx".equals(type)) {
						if (StringUtils.isEmpty(sheet)) {
							this.addErrorMessage(dataEntity,
									String.format(
											ResManager.loadKDString(
													"%1$s：附件为excel表时，数据所在页签不能为空。",
													"EPDMImportSchemeEnableOp_2", "epm-epbs-opplugin"),
									number));
						}

						for (int i = 0; i < startCol.length(); i++) {
							char c = startCol.charAt(i);
							if (c < 'A' || c > 'Z') {
								this.addErrorMessage(dataEntity,
										String.format(
												ResManager.loadKDString(
														"%1$s：附件为excel表时，数据起始列应只含大写字母。",
														"EPDMImportSchemeEnableOp_3", "epm-epbs-opplugin"),
										number));
								// Returning at the first bad character gives at most one
								// start-column message per scheme.
								return;
							}
						}
					} else {

						for (int i = 0; i < startCol.length(); i++) {
							char c = startCol.charAt(i);
							if (c < '0' || c > '9') {
								this.addErrorMessage(dataEntity,
										String.format(
												ResManager.loadKDString(
														"%1$s：附件不为excel表时，数据起始列应为数字。",
														"EPDMImportSchemeEnableOp_4", "epm-epbs-opplugin"),
										number));
								return;
							}
						}
					}
				}
			}

			private void dataModelCheck(ExtendedDataEntity dataEntity, Object number, DynamicObject scheme) {
				DynamicObject dataModel = scheme.getDynamicObject("datamodel");

				if (dataModel == null) {
					return;
				}

				// 校验应用物理表是否存在
				String modelNumber = dataModel.getString("number");
				// A number such as "T_X@epm" splits into the table "T_X" and the route "epm".
				// Without "@", the whole number is the table and the route stays "EPM.EPDM". Any
				// other route after "@", compared ignoring case, is rejected before the table
				// lookup.
				String[] split = modelNumber.split("@");
				String source = "EPM.EPDM";
				if (split.length > 1) {
					source = split[1];

					if (!"epm".equalsIgnoreCase(source) && !"EPM.EPDM".equalsIgnoreCase(source)) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("%1$s：数据模型关联表要求为本应用物理表。",
												"EPDMImportSchemeEnableOp_5", "epm-epbs-opplugin"),
								number));
						return;
					}

				}
				DBRoute route = new DBRoute(source);
				// The table must exist on the chosen route; when the scheme has no data model,
				// this whole check is skipped.
				if (!DB.exitsTable(route, split[0])) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("%1$s：数据模型关联表要求为本应用物理表。",
									"EPDMImportSchemeEnableOp_5", "epm-epbs-opplugin"), number));

				}
			}

			private void entityCheck(ExtendedDataEntity dataEntity, Object number, DynamicObject scheme) {
				DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");

				if (entries.isEmpty()) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("%1$s：列映射不能为空。",
									"EPDMImportSchemeEnableOp_6", "epm-epbs-opplugin"), number));

				} else {

					DynamicObject dataModel = scheme.getDynamicObject("datamodel");
					// Without a data model there are no field converters, so the per-entry checks
					// and the candidate-key count are skipped.
					if (dataModel == null) {
						return;
					}

					long pkValue = dataModel.getLong("id");
					String modelNumber = dataModel.getString("number");
					// Converters keyed by field name turn a text value into the field's type; they
					// are built from the data model's id and number.
					Map<String, Function<String, Object>> fieldValueFuncMap = EPDMImportSchemeHelper
							.getFieldValueFuncMap(pkValue, modelNumber);

					// Candidate-key field names are collected only so the loop's end can test that
					// at least one exists.
					List<String> candidateKeys = new ArrayList<>(4);
					for (DynamicObject entry : entries) {

						String value = entry.getString("value");
						String col = entry.getString("colname");
						String fieldName = entry.getString("fieldname");
						boolean iscandidatekey = entry.getBoolean("iscandidatekey");

						if (iscandidatekey) {
							candidateKeys.add(fieldName);
						}

						// A candidate key must map to a template column; a direct value does not
						// satisfy this rule.
						if (iscandidatekey && StringUtils.isEmpty(col)) {
							candidateKeys.add(fieldName);

							String tip = ResManager.loadKDString("%1$s： %2$s作为候选键模板列名不能为空。",
									"EPDMImportSchemeEnableOp_7", "epm-epbs-opplugin");

							this.addErrorMessage(dataEntity, String.format(tip, number, fieldName));

						}
						boolean isrequired = entry.getBoolean("isrequired");
						// A required field needs either a direct value or a template column; an
						// error is added only when both are empty.
						if (isrequired && StringUtils.isEmpty(value) && StringUtils.isEmpty(col)) {
							String bothNullTip = ResManager.loadKDString("%1$s： 必录字段%2$s直接赋值和模板列名不能同时为空。",
									"EPDMImportSchemeEnableOp_8", "epm-epbs-opplugin");

							this.addErrorMessage(dataEntity, String.format(bothNullTip, number, fieldName));

						}

						// 校验直接值赋值
						// Field names are looked up in upper case. A field missing from the map
						// gets a converter that returns null, so any non-empty value for it is
						// reported as the wrong type.
						Function<String, Object> valueConversion = fieldValueFuncMap.getOrDefault(
								fieldName.toUpperCase(Locale.ROOT), s -> null);
						if (StringUtils.isNotEmpty(value)
								&& getValue(valueConversion, value) == null) {

							String tip = ResManager.loadKDString("%1$s： 字段%2$s直接赋值%3$s不满足字段类型。",
									"EPDMImportSchemeEnableOp_9", "epm-epbs-opplugin");

							this.addErrorMessage(dataEntity,
									String.format(tip, number, fieldName, value));

						}

						String defaultValue = entry.getString("defaultvalue");
						// Default values are checked with the same converter as direct values.
						if (StringUtils.isNotEmpty(defaultValue) && getValue(valueConversion, defaultValue) == null) {

							String tip = ResManager.loadKDString("%1$s： 字段%2$s默认值%3$s不满足字段类型。",
									"EPDMImportSchemeEnableOp_10", "epm-epbs-opplugin");
							this.addErrorMessage(dataEntity, String.format(tip, number, fieldName, defaultValue));

						}
					}

					// The count spans all entries, so one candidate key anywhere in the mapping is
					// enough to pass.
					if (candidateKeys.isEmpty()) {
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s：列映射至少设置一个候选键。",
										"EPDMImportSchemeEnableOp_11", "epm-epbs-opplugin"), number));
					}

				}

			}

			// A converter that throws is treated as returning null, so the callers report both a
			// parse failure and a null result as a type mismatch.
			private Object getValue(Function<String, Object> valueConversion, String valueStr) {
				try {
					return valueConversion.apply(valueStr);
				} catch (Exception ex) {

					return null;
				}
			}

		});

	}

}
