/*
 * Stores data-model metadata in an Elasticsearch index: it creates the index from a descriptor
 * file, updates records keyed by modelName, finds them by plugin name or a general query, deletes
 * via the base class and checks cron strings with Quartz. Each store call takes a client from the
 * inherited context and releases it in finally, rethrowing any failure as AusException. Index,
 * type, Gson and bean class come from MetaManager, set by the constructor.
 */
package com.galrotix.aus.meta.datain.datamodel;

import com.galrotix.aus.common.configuration.ConfigurationUtils;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ClientBasicQueryUtil;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.datain.model.DataModelBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataModelManager extends MetaManager<DataModelBean>
{
	private static final Logger log = LoggerFactory.getLogger(DataModelManager.class);
	
	public static DataModelManager instance = new DataModelManager();

	public DataModelManager()
	{
		super(ResourceType.DATAMODEL, DataModelBean.class);
	}

	
	/**
	 * Reads the descriptor from indexFile and creates the data-model index with it; any error,
	 * including an unreadable file, is printed and then wrapped as AusException.
	 */
	public void initDB(String indexFile) throws AusException
	{
		Client client = null;
		try
		{
			String indexFullyDescriptor = ConfigurationUtils.readSmallFile(indexFile);
			log.info("indexFullyDescriptor :  {}", indexFullyDescriptor);

			client = context.getConnection();
			ClientAccessUtil.createIndex(client, ResourceType.DATAMODEL.index, indexFullyDescriptor);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw AusException.format(t);
		}
		finally
		{
			// Also runs when reading the file failed before a connection was taken, so release
			// then gets null.
			context.release(client);
		}
	}
	    
    public AusResultBean cronValidate(String operator, String cronExpression)
    {
        AusResultBean rs = new AusResultBean();
        // Quartz needs '?' in day-of-month or day-of-week, so a five-field expression gets '?' as
        // its day-of-week: "0 0 12 * *" becomes "0 0 12 * * ?". A null expression throws
        // NullPointerException.
        cronExpression = cronExpression.trim().split("\\s+").length == 5 ? cronExpression + " ?" : cronExpression;
        // isValidExpression answers false for a bad expression instead of throwing, so the flag
        // holds the outcome; six- or seven-field input passes unchanged.
        if (!CronExpression.isValidExpression(cronExpression))
        {
            rs.setResult(false);
        }
        else
        {
            rs.setResult(true);
        }
        return rs;
    }
    
	/**
	 * Writes the document built by the inherited getDocumentFromBean; an empty modelName is
	 * rejected only after the connection is taken, and finally still releases that connection.
	 */
	public void update(DataModelBean metaBean) throws AusException
	{
		log.debug("update {} {}", META_DATASET_NAME, metaBean.toJSON());

		Client client = null;
		try
		{
			client = context.getConnection();
			AusAssert.assertFieldNotEmpty("modelName", metaBean.getModelName());
			ClientAccessUtil.update(client, getDocumentFromBean(metaBean));
			ClientAccessUtil.flush(client, META_INDEX);
		}
		catch (Throwable t)
		{
			throw AusException.format(t);
		}
		finally
		{
			context.release(client);
		}
	}
	
	/**
	 * Returns modelName for each record whose pluginName equals the argument. Unlike the bean
	 * lookups, this method does not null-check the searchSources result, so a null result would
	 * surface as AusException.
	 */
	public List<String> getDataModelNamesByPluginName(String pluginName) throws AusException
    {
		Client client = null;
        try
        {
        	client = context.getConnection();
        	
        	MetaQueryBean queryBean = new MetaQueryBean();
        	queryBean.setFetches("modelName");
        	queryBean.addFilter("pluginName", MetaQueryBean.Operator.EQ, pluginName);
			
            // Only modelName is fetched, so each source map holds that field alone.
            List<Map<String, Object>> list = ClientBasicQueryUtil.searchSources(client, queryBean, new String[]{META_INDEX}, new String[]{META_TYPE});

            List<String> names = new ArrayList<String>();
			// A hit without modelName adds null; a non-string value throws ClassCastException,
			// which comes back as AusException.
			list.forEach(e -> names.add((String)e.get("modelName")));

            return names;
        }
        catch (Throwable t)
        {
            throw AusException.format(t);
        }
        finally
        {
            context.release(client);
        }
    }
	
	/**
	 * Decodes each record for pluginName with just modelName, runStatus, pluginStatus and
	 * schStatus fetched, so other bean fields are not filled from the index; a null search result
	 * gives an empty list.
	 */
	public List<DataModelBean> getDataModelsByPluginName(String pluginName) throws AusException
    {
		Client client = null;
        try
        {
        	try
			{
				client = context.getConnection();
				MetaQueryBean queryBean = new MetaQueryBean();
				queryBean.setFetches("modelName", "runStatus", "pluginStatus", "schStatus");
				queryBean.addFilter("pluginName", MetaQueryBean.Operator.EQ, pluginName);
				List<DataModelBean> dataModels = new ArrayList<DataModelBean>();
				List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean,
						new String[] { META_INDEX }, new String[] { META_TYPE });
				if (rsJSON != null)
				{
					rsJSON.forEach(item -> dataModels.add(gson.fromJson(item, this.beanClz)));
				}
				return dataModels;
			}
			catch (Throwable t)
			{
				throw AusException.format(t);
			}
        }
        finally
        {
            context.release(client);
        }
    }
	
	/**
	 * Runs any MetaQueryBean against the data-model index and decodes full hits; the list is
	 * returned only after finally has released the client.
	 */
	public List<DataModelBean> query(MetaQueryBean queryBean) throws AusException
	{
		log.info(" query {}:{} {}", META_INDEX, META_TYPE, queryBean);
		List<DataModelBean> rs = new ArrayList<DataModelBean>();
		Client client = null;
		try
		{
			client = context.getConnection();

			List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean,
					new String[] { META_INDEX }, new String[] { META_TYPE });
			if (rsJSON != null)
			{
				rsJSON.forEach(item -> rs.add(gson.fromJson(item, this.beanClz)));
			}
		}
		catch (Throwable t)
		{
			throw AusException.format(t);
		}
		finally
		{
			context.release(client);
		}
		return rs;
	}
	
	/**
	 * Overrides only to delegate; the base class does the deletion and builds the result.
	 */
	@Override
    public DeleteResultBean delete(String operator, String... names) throws AusException
	{
		return super.delete(operator, names);
	}
}
