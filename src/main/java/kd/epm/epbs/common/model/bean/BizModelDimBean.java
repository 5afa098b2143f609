package kd.epm.epbs.common.model.bean;

/**
 * A dimension used by a business model: id, number and name are the dimension's.
 */
public class BizModelDimBean extends BaseBean {
}
