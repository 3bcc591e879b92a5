/*
 * Contract for dataset administration that DatasetManager implements and newInstance exposes
 * through a privilege-checking dynamic proxy. Each method declared here except getAnalyzer and
 * updateMeta takes the acting operator first, and the bulk methods return per-name results instead
 * of failing at the first name.
 */
package com.galrotix.aus.meta.dataset;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.BulkOperateResultBean;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.meta.common.MetaManagerI;
import com.galrotix.aus.meta.dataset.model.DatasetBean;

import java.util.List;
import java.util.Properties;

/**
 * @Title: DatasetManagerI
 * @Package: com.galrotix.aus.meta.dataset
 * @Description:
 *                  dataset数据集操作管理类实接口
 */
public interface DatasetManagerI extends MetaManagerI<DatasetBean> {
    /**
     * 列出索引分词器
     */
    List<String> listAnalyzers(String operator) throws AusException;

    /**
     * setting
     */
    Properties getAnalyzer();

    /**
     * 获取集群可设置的最大分片数与副本数
     */
    String getMaxSettingNums(String operator) throws AusException;

    /**
     * 列出数据集
     */
    List<DatasetBean> listDataset(String operator) throws AusException;


    /**
     * 创建数据集
     */
    void createDataset(String operator, DatasetBean datasetBean) throws AusException;

    /**
     * 判断数据表是否已存在
     */
    Boolean isExists(String operator, String datasetName) throws AusException;

    /**
     * Template counterpart of isExists, for partitioned datasets, which are backed by an index
     * template.
     */
    Boolean isTemplateExists(String operator, String datasetName) throws AusException;

    /**
     * 删除数据集
     */
    DeleteResultBean deleteDataset(String operator, String... datasetName) throws AusException;


    /**
     * 修改数据集
     */
    void modifyDataset(String operator, DatasetBean datasetBean) throws AusException;

    /**
     * 离线数据集
     */
    BulkOperateResultBean offlineDataset(String operator, String... datasetNames) throws AusException;

    /**
     * 数据集上线
     */
    BulkOperateResultBean onlineDataset(String operator, String... datasetNames) throws AusException;


    /**
     * Writes a dataset's metadata record with no operator argument and no cluster change.
     */
    void updateMeta(DatasetBean datasetBean) throws AusException;


}
