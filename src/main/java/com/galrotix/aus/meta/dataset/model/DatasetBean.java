/*
 * Holds a dataset's metadata, converts it to and from JSON with the shared gson instance, and
 * checks it before create or modify operations. The three-argument valid picks a check by
 * operation type: a name-only check, or the full validAllFields check, which also fills defaults
 * and stamps the creation time.
 */
package com.galrotix.aus.meta.dataset.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.DateUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public class DatasetBean extends MetaBean implements Serializable {

    private static final long serialVersionUID = 4310185279734507846L;

    public static enum FieldType {
        STRING, LONG, BOOLEAN, DOUBLE, GEO_POINT, NESTED;
    }

    public static enum Status {
        ONLINIE, OFFLINE
    }

    public static enum PartitionRule {
        yyyy, yyyyMM, yyyyMMdd, yyyyMMddHH, VALUE;
    }

    private String datasetName;
    private String owner;
    private String createTime;
    private Integer shard;
    private Integer replication;
    private Boolean isPartition;
    private String partitionField;
    private String partitionRule;
    private Status status;
    private HashMap<String, ArrayList<FieldBean>> schema;
    private MetaBean.Visable visable;
    private Long count;
    private Long size;

    @Override
    public String toJSON() {
        return gson.toJson(this);
    }

    public static DatasetBean fromJson(String json) {
        return gson.fromJson(json, DatasetBean.class);
    }

    /**
     * The dataset name serves as this bean's key, so two beans with the same name share a key.
     */
    @Override
    public String getKey() {
        return this.datasetName;
    }

    /**
     * Changes the bean as well as checking it. A status or visibility already set is kept, and a
     * missing one becomes ONLINIE or PRIVATE. createTime is replaced with the current time on
     * every call. clusterNum goes only to the replication check.
     */
    public void validAllFields(int clusterNum) {
        AusAssert.assertFieldValid("数据集名", this.getDatasetName());
        AusAssert.assertFieldValid("所有者", this.getOwner());
        AusAssert.assertShardNum("分片数", this.getShard());
        AusAssert.assertReplication("副本数", this.getReplication(), clusterNum);
        this.setStatus(status == null ? Status.ONLINIE : this.getStatus());
        this.setVisable(visable == null ? Visable.PRIVATE : this.getVisable());
        this.setCreateTime(DateUtils.format(System.currentTimeMillis()));
    }

    /**
     * MODIFY asserts only the dataset name. CREATE runs every field check and sets defaults. Any
     * other operation type returns without checks.
     */
    public void valid(String operator, OperationType type, int clusterNum) throws AusException {
        switch (type) {
            case MODIFY:
                AusAssert.assertFieldValid("数据集名", this.getDatasetName());
                break;
            case CREATE:
                this.validAllFields(clusterNum);
                break;
            default:
                break;
        }
    }

    /**
     * The inherited two-argument overload has an empty body. Validation happens only through the
     * overload that takes a cluster count.
     */
    @Override
    public void valid(String operator, OperationType type) throws AusException {

    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.DATASET;
    }

}
