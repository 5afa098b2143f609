package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Finds what still refers to a dimension before it is deleted: the dimension ranges of business
 * domains and business models, and properties that take their values from the dimension.
 */
public class DimDeleteRefHelper {

    private final long dimensionId;

    private final long modelId;

    private DimDeleteRefHelper(long dimensionId, long modelId) {
        this.dimensionId = dimensionId;
        this.modelId = modelId;
    }

    public static DimDeleteRefHelper getInstance(long dimensionId, long modelId) {
        return new DimDeleteRefHelper(dimensionId, modelId);
    }

    /**
     * The message names the first reference found, and is meant to be followed by a "not allowed
     * to delete" text.
     */
    public DimRefResult hasRef() {
        // Dimension ranges are checked first, then property definitions. The first hit decides the
        // message, and later checks are not run.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // One range row is enough. Both the domain and the business model are fetched because
        // either may own the range.
        DynamicObject dimRef = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimmodelref"),
                "businessdomain.number,businessdomain.name,bizmodel.number,bizmodel.name",
                new QFilter("dimension", "=", dimensionId).toArray());
        if (dimRef != null) {
            // A range held by a business domain names the domain, otherwise the business model.
            String domainName = dimRef.getString("businessdomain.name");
            // This branch relies on an empty domain name marking a range that has no business
            // domain.
            if (!domainName.isEmpty()) {
                String name = dimRef.getString("businessdomain.number") + " " + domainName;
                return new DimRefResult(true, String.format(ResManager.loadKDString("维度被业务模型“%s”引用，",
                        "DimDeleteRefHelper_1", "epm-epbs-opplugin"), name));
            }
            String name = dimRef.getString("bizmodel.number") + " " + dimRef.getString("bizmodel.name");
            return new DimRefResult(true, String.format(ResManager.loadKDString("维度被多维模型“%s”引用，",
                    "DimDeleteRefHelper_2", "epm-epbs-opplugin"), name));
        }
        // Reached only when no dimension range uses the dimension.
        DynamicObject prop = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_propertydefined"),
                "number,name", new QFilter("refdimension", "=", dimensionId).toArray());
        if (prop != null) {
            String name = prop.getString("number") + " " + prop.getString("name");
            return new DimRefResult(true, String.format(ResManager.loadKDString("维度被属性“%s”引用，",
                    "DimDeleteRefHelper_3", "epm-epbs-opplugin"), name));
        }
        // No range and no property refers to the dimension.
        return new DimRefResult(false, null);
    }
}
