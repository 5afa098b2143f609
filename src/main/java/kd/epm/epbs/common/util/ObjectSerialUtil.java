package kd.epm.epbs.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Data entities serialized as JSON.
 */
public class ObjectSerialUtil {

    /**
     * A new data entity of the entity, filled from the JSON object: each field is set from the
     * value of its name, and a JSON array becomes the entry of that name, one entry row per
     * element. "$entityname" (the name of the entity) is not a field and is skipped.
     */
    public static Object deSerializedToDynaObj(String entity, String json) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(dynamicObject, JSON.parseObject(json));
        return dynamicObject;
    }

    private static void fill(DynamicObject dynamicObject, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            if ("$entityname".equals(name)) {
                continue;
            }
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    // Each element must be a JSON object; a nested array becomes a nested entry,
                    // filled the same way.
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                // Values go in as parsed, unconverted: numbers, strings, nulls and JSON objects.
                dynamicObject.set(name, value);
            }
        }
    }
}
