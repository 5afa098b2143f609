package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model.
 */
public class DimensionBean extends BaseBean {

    private Long modelId;

    private Long dimTypeId;

    private String shortNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(Long dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }
}
