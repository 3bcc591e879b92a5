/*
 * Keeps job metadata in an Elasticsearch index keyed by jobName: it builds the index from a
 * descriptor file, validates cron strings with Quartz, updates records, and lists jobs or their
 * names by plugin name or an arbitrary query. Each index call borrows a client from the inherited
 * context, releases it in finally and turns any failure into AusException.
 */
package com.galrotix.aus.meta.datain.job;

import com.galrotix.aus.common.configuration.ConfigurationUtils;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ClientBasicQueryUtil;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.datain.model.JobBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobManager extends MetaManager<JobBean>
{
	private static final Logger log = LoggerFactory.getLogger(JobManager.class);
	
	/**
	 * Shared instance created at class load; the public constructor still lets callers build
	 * separate ones.
	 */
	public static JobManager instance = new JobManager();

	public JobManager()
	{
		super(ResourceType.JOB, JobBean.class);
	}

	
	/**
	 * Loads the descriptor text and creates ResourceType.JOB's index; release in finally receives
	 * null if the file read throws before a connection exists.
	 */
	public void initDB(String indexFile) throws AusException
	{
		Client client = null;
		try
		{
			String indexFullyDescriptor = ConfigurationUtils.readSmallFile(indexFile);
			log.info("indexFullyDescriptor :  {}", indexFullyDescriptor);

			client = context.getConnection();
			ClientAccessUtil.createIndex(client, ResourceType.JOB.index, indexFullyDescriptor);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw AusException.format(t);
		}
		finally
		{
			context.release(client);
		}
	}
	    
    public AusResultBean cronValidate(String operator, String cronExpression)
    {
        AusResultBean rs = new AusResultBean();
        // Quartz needs a '?' day field, so " ?" is appended to a five-field expression: "0 30 8 * *"
        // becomes "0 30 8 * * ?". A null expression throws NullPointerException.
        cronExpression = cronExpression.trim().split("\\s+").length == 5 ? cronExpression + " ?" : cronExpression;
        // A bad expression yields false, not an exception; expressions already six or seven fields
        // long reach Quartz as given.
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
	 * jobName is asserted non-empty only after a connection is taken, so a rejected bean still
	 * costs a connection that finally releases; the flush runs only when update succeeded.
	 */
	public void update(JobBean metaBean) throws AusException
	{
		log.debug("update {} {}", META_DATASET_NAME, metaBean.toJSON());

		Client client = null;
		try
		{
			client = context.getConnection();
			AusAssert.assertFieldNotEmpty("jobName", metaBean.getJobName());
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
	 * Lists jobName for every record whose pluginName equals the argument; a hit lacking jobName
	 * adds null, and a non-string value or a null search result throws, coming back as
	 * AusException.
	 */
	public List<String> getJobNamesByPluginName(String pluginName) throws AusException
    {
		Client client = null;
        try
        {
        	client = context.getConnection();
        	
        	MetaQueryBean queryBean = new MetaQueryBean();
        	queryBean.setFetches("jobName");
        	queryBean.addFilter("pluginName", MetaQueryBean.Operator.EQ, pluginName);
			
            List<Map<String, Object>> list = ClientBasicQueryUtil.searchSources(client, queryBean, new String[]{META_INDEX}, new String[]{META_TYPE});

            List<String> names = new ArrayList<String>();
			list.forEach(e -> names.add((String)e.get("jobName")));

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
	 * Fetches only jobName, runStatus, pluginStatus and schStatus, so the decoded JobBeans carry
	 * just those fields from the index; the nested try wraps errors while the outer finally
	 * releases the client.
	 */
	public List<JobBean> getJobsByPluginName(String pluginName) throws AusException
    {
		Client client = null;
        try
        {
        	try
			{
				client = context.getConnection();
				MetaQueryBean queryBean = new MetaQueryBean();
				queryBean.setFetches("jobName", "runStatus", "pluginStatus", "schStatus");
				queryBean.addFilter("pluginName", MetaQueryBean.Operator.EQ, pluginName);
				List<JobBean> jobs = new ArrayList<JobBean>();

				List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean,
						new String[] { META_INDEX }, new String[] { META_TYPE });
				if (rsJSON != null)
				{
					rsJSON.forEach(item -> jobs.add(gson.fromJson(item, this.beanClz)));
				}

				return jobs;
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
	 * Decodes every full hit of queryBean into JobBean; a null search result leaves the list
	 * empty, and it is returned after release.
	 */
	public List<JobBean> query(MetaQueryBean queryBean) throws AusException
	{
		log.info(" query {}:{} {}", META_INDEX, META_TYPE, queryBean);
		List<JobBean> rs = new ArrayList<JobBean>();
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

}
