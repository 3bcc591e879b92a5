/*
 * Scheduling client with add, remove, update and trigger-update calls for jobs, each answering
 * with a boolean that is true in every case shown.
 */
package com.galrotix.aus.meta.datain.job;

import com.galrotix.aus.meta.datain.model.JobBean;

public class DatainSchClient
{

   public boolean addJob(JobBean job)
   {
       return true;
   }
   
   public boolean removeJob(String jobName)
   {
       return true;
   }
   
   public boolean updateJob(JobBean job)
   {
       return true;
   }
   
   public boolean updateTrigger(String jobName, String triggerStartTime, String triggerEndTime, String cronExpression)
   {
       return true;
   }
}
