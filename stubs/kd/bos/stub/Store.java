package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's metadata service and database: reads the app's metadata
 * (epbs-metadata.json on the class path) and keeps one in-memory table per entity, rows keyed by
 * Long id. References are stored as ids and entries as lists of rows. A snapshot of the tables can
 * be put back, as the host's operation transaction undoes a failed operation.
 */
public final class Store {

    private static final Map<String, BasedataEntityType> TYPES = new HashMap<>();
    /**
     * The tables live only in this process's memory. Nothing outlasts it, and reset throws away
     * all rows apart from the seeded presets.
     */
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);
    private static JSONObject presets;

    static {
        try (InputStream in = Store.class.getResourceAsStream("/epbs-metadata.json")) {
            JSONObject metadata = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            JSONObject entities = metadata.getJSONObject("entities");
            for (String name : entities.keySet()) {
                TYPES.put(name, new BasedataEntityType(name, entities.getJSONObject(name)));
            }
            presets = metadata.getJSONObject("presets");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        reset();
    }

    private Store() {
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Empties every table and seeds the preset rows again. */
    public static synchronized void reset() {
        TABLES.clear();
        for (String entity : presets.keySet()) {
            JSONArray rows = presets.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(type(entity));
                JSONObject row = rows.getJSONObject(i);
                for (String key : row.keySet()) {
                    obj.set(key, row.get(key));
                }
                save(obj);
            }
        }
    }

    /** A copy of every table as it stands now. */
    public static synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new HashMap<>();
        TABLES.forEach((name, rows) -> {
            Map<Long, Map<String, Object>> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, new LinkedHashMap<>(row)));
            copy.put(name, table);
        });
        return copy;
    }

    /** Puts the tables back as the snapshot holds them. */
    public static synchronized void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static BasedataEntityType type(String entity) {
        BasedataEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return type;
    }

    private static synchronized Map<Long, Map<String, Object>> table(BasedataEntityType type) {
        return TABLES.computeIfAbsent(type.getTable(), k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return null;
    }

    // ---------------------------------------------------------------- rows <-> objects

    /** Inserts or updates the object by id, giving it a new id when it has none. */
    public static synchronized void save(DynamicObject obj) {
        BasedataEntityType type = obj.getDynamicObjectType();
        Map<String, Object> row = toRow(type, obj);
        Long id = (Long) row.get("id");
        table(type).merge(id, row, (old, now) -> {
            old.putAll(now);
            return old;
        });
    }

    private static Map<String, Object> toRow(BasedataEntityType type, DynamicObject obj) {
        Long id = toId(obj.getPkValue());
        if (id == null || id == 0) {
            id = newId();
        }
        obj.set("id", id);
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    entries.add(toRow(type.getEntryType(e.getKey()), entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject || type.getRefTarget(e.getKey()) != null) {
                value = toId(value);
            }
            row.put(e.getKey(), value);
        }
        row.put("id", id);
        return row;
    }

    /** A stored row as an object; its references are loaded one level deep. */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(BasedataEntityType type, Map<String, Object> row, boolean loadRefs) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            String target = type.getRefTarget(e.getKey());
            if (value instanceof List) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(e.getKey());
                for (Map<String, Object> entry : (List<Map<String, Object>>) value) {
                    entries.add(toObject(type.getEntryType(e.getKey()), entry, loadRefs));
                }
                continue;
            }
            if (target != null && loadRefs && value != null) {
                DynamicObject ref = load(target, value, false);
                value = ref != null ? ref : value;
            }
            obj.set(e.getKey(), value);
        }
        return obj;
    }

    /** Loads one row by id, or null; with loadRefs its references are resolved one level. */
    public static synchronized DynamicObject load(String entity, Object pk, boolean loadRefs) {
        Long id = toId(pk);
        BasedataEntityType type = type(entity);
        Map<String, Object> row = id == null ? null : table(type).get(id);
        return row == null ? null : toObject(type, row, loadRefs);
    }

    // ---------------------------------------------------------------- queries

    /** The rows matching every filter, sorted ascending by the orderBy field when given. */
    public static synchronized List<Map<String, Object>> select(String entity, QFilter[] filters, String orderBy) {
        BasedataEntityType type = type(entity);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(type).values()) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && filter != null && filter.test(path -> values(type, row, path));
            }
            if (match) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String field = orderBy.trim();
            // Sorting uses only the first value a path gives. A field inside an entry orders each
            // row by its first entry row alone.
            rows.sort((a, b) -> QFilter.compare(values(type, a, field).get(0), values(type, b, field).get(0)));
        }
        return rows;
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : select(entity, filters, null)) {
            result.add(toObject(type(entity), row, true));
        }
        return result;
    }

    /** Flat rows keyed by the selected fields; an entry field gives one row per entry row. */
    @SuppressWarnings("unchecked")
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        BasedataEntityType type = type(entity);
        List<String> names = new ArrayList<>();
        String entryName = null;
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                names.add(field.trim());
                String head = field.trim().split("\\.")[0];
                if (type.getEntryType(head) != null) {
                    entryName = head;
                }
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : select(entity, filters, orderBy)) {
            List<Map<String, Object>> entries = entryName == null ? null : (List<Map<String, Object>>) row.get(entryName);
            int count = entries == null || entries.isEmpty() ? 1 : entries.size();
            for (int i = 0; i < count; i++) {
                DynamicObject flat = new DynamicObject(type);
                for (String name : names) {
                    Object value;
                    if (entryName != null && name.startsWith(entryName + ".")) {
                        value = entries == null || entries.isEmpty() ? null
                                : values(type.getEntryType(entryName), entries.get(i), name.substring(entryName.length() + 1)).get(0);
                    } else {
                        value = values(type, row, name).get(0);
                    }
                    flat.getValues().put(name, value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    /** The values a property path has on a stored row: several when it runs through an entry. */
    @SuppressWarnings("unchecked")
    public static List<Object> values(BasedataEntityType type, Map<String, Object> row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (!row.containsKey(head) && head.endsWith("_id")) {
            head = head.substring(0, head.length() - 3);
        }
        Object value = row.get(head);
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        String rest = path.substring(dot + 1);
        BasedataEntityType entryType = type.getEntryType(head);
        if (entryType != null) {
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> entry : value == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) value) {
                result.addAll(values(entryType, entry, rest));
            }
            return result;
        }
        if ("id".equals(rest)) {
            return Collections.singletonList(value);
        }
        String target = type.getRefTarget(head);
        BasedataEntityType targetType = target == null ? null : type(target);
        Map<String, Object> targetRow = targetType == null || toId(value) == null ? null : table(targetType).get(toId(value));
        return targetRow == null ? Collections.singletonList(null) : values(targetType, targetRow, rest);
    }

    /** Deletes the rows with these ids. */
    public static synchronized int delete(String entity, List<Long> ids) {
        Map<Long, Map<String, Object>> table = table(type(entity));
        int count = 0;
        for (Long id : ids) {
            count += table.remove(id) != null ? 1 : 0;
        }
        return count;
    }
}
