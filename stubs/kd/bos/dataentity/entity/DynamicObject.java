package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.BasedataEntityType;
import kd.bos.stub.Store;

/**
 * Stand-in for the host's data entity: a map of raw field values. A reference field holds an id
 * or a DynamicObject; "x_id" and "x.id" give its id, and a dotted path walks references.
 */
public class DynamicObject extends DataEntityBase {

    private final BasedataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(BasedataEntityType type) {
        this.type = type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object value = get(head);
            if ("id".equals(rest) && !(value instanceof DynamicObject)) {
                return value;
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        if (name.endsWith("_id")) {
            Object value = values.get(name.substring(0, name.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if ("true".equalsIgnoreCase(value.toString().trim()) || "false".equalsIgnoreCase(value.toString().trim())) {
            return Boolean.parseBoolean(value.toString().trim()) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? "" : value.toString());
    }

    /** The referenced object; an id is loaded from the store and kept in the field. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long id = Store.toId(value);
        String target = type == null ? null : type.getRefTarget(name);
        if (id == null || id == 0 || target == null) {
            return null;
        }
        DynamicObject ref = Store.load(target, id, true);
        if (ref != null && values.containsKey(name)) {
            values.put(name, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(type == null ? null : type.getEntryType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public BasedataEntityType getDataEntityType() {
        return type;
    }

    public BasedataEntityType getDynamicObjectType() {
        return type;
    }

    /** Two objects of one table with one id are the same entity. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || type == null || ((DynamicObject) o).type == null) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        Long id = Store.toId(getPkValue());
        return id != null && id != 0 && id.equals(Store.toId(other.getPkValue()))
                && type.getTable().equals(other.type.getTable());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(Store.toId(getPkValue()));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
