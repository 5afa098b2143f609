package kd.bos.org.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the host's object copy helper. */
public class DynamicObjectUtils {

    /** Copies every field of src to dest except the ignored ones; entry rows are copied as new rows. */
    public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            if (ignoreKeys.contains(e.getKey())) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = dest.getDynamicObjectCollection(e.getKey());
                entries.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject copy = entries.addNew();
                    copy.getValues().putAll(row.getValues());
                    copy.getValues().remove("id");
                }
            } else {
                dest.set(e.getKey(), e.getValue());
            }
        }
    }
}
