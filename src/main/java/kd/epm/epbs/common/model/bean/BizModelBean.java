package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A business model of a model, with the dimensions it uses.
 */
public class BizModelBean extends BaseBean {

    private String cubeNumber;

    /**
     * Final and returned as is, so callers fill it in place; insertion order is the order
     * dimensions were added.
     */
    private final Map<Long, BizModelDimBean> dimMap = new LinkedHashMap<>(16);

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    /**
     * The business model's dimensions, keyed by dimension id.
     */
    public Map<Long, BizModelDimBean> getDimMap() {
        return dimMap;
    }
}
