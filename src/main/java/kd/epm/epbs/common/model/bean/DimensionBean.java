package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model.
 */
public class DimensionBean extends BaseBean {
}
