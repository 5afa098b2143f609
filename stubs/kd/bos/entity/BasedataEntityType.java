package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host's entity type, built from one entity of the app's metadata: its table,
 * app, reference fields with their target entities, entries and operations.
 */
public class BasedataEntityType implements IDataEntityType {

    private final String name;
    private final JSONObject def;

    public BasedataEntityType(String name, JSONObject def) {
        this.name = name;
        this.def = def;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAppId() {
        return def.getString("app") != null ? def.getString("app") : "epbs";
    }

    /** The table this entity's rows live in; an entity may share another's. */
    public String getTable() {
        return def.getString("table") != null ? def.getString("table") : name;
    }

    /** The entity a reference field points at, or null for a plain field. */
    public String getRefTarget(String field) {
        JSONObject refs = def.getJSONObject("refs");
        return refs == null ? null : refs.getString(field);
    }

    /** The type of an entry's rows, or null when the field is no entry. */
    public BasedataEntityType getEntryType(String field) {
        JSONObject entries = def.getJSONObject("entries");
        JSONObject entry = entries == null ? null : entries.getJSONObject(field);
        return entry == null ? null : new BasedataEntityType(name + "." + field, entry);
    }

    /** The operation registered under this key (display name and plug-in classes), or null. */
    public JSONObject getOperation(String operationKey) {
        JSONObject ops = def.getJSONObject("ops");
        return ops == null ? null : ops.getJSONObject(operationKey);
    }

    public IDataEntityProperty getProperty(String field) {
        String target = getRefTarget(field);
        return target != null ? new BasedataProp(field, target) : new FieldProp(field);
    }

    public String getNumberProperty() {
        return "number";
    }

    public ICreateTimeProperty getCreateTimeProperty() {
        return def.getBooleanValue("createtime") ? new FieldProp("createtime") : null;
    }

    public ISimpleProperty getPrimaryKey() {
        return new FieldProp("id");
    }
}
