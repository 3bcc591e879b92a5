/*
 * Holds one plugin's metadata record: its jar name, collectors and descriptive fields, keyed by
 * pluginName. Validation checks the name and required fields, then validates each collector. The
 * collector helpers use CollectorBean's name-based equality, so adding, removing and lookups all
 * match by collector name. canNewPluginDamegeJob compares this bean with a previously stored
 * version to decide whether a job using one collector may be affected.
 */
package com.galrotix.aus.meta.plugin.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PluginBean extends MetaBean{
	    private static final long serialVersionUID = 1L;

	    private String pluginName;
	    private String jarName;
	    public enum PluginStatus{
	        INSTALLED,UPDATING
        }
	    public enum OpType{
	        FORCE,SAFE
        }

	    private ArrayList<CollectorBean> collectors;
	    private String description;
	    private String owner;
	    private String developer;
	    private String time;
	    private String version;

	    private Visable visable;
	    private PluginStatus status = null;
	    private OpType opType = null;

	    public PluginBean(String pluginName) {
	        this.pluginName = pluginName;
	    }

        @Override
        public String getKey() {
	        return pluginName;
        }

        @Override
        public void valid(String operator, OperationType type) throws AusException {
            AusAssert.assertFieldValid("pluginName", pluginName);
            switch(type) {
                case CREATE:
                    this.assertStringFields("jarName", "collectors");
                    for(CollectorBean c : collectors) {
                        c.valid(operator, OperationType.CREATE);
                    }
                    break;
                case MODIFY:
                    this.assertStringFields("jarName", "collectors");
                    for(CollectorBean c : collectors) {
                        c.valid(operator, OperationType.CREATE);
                    }
                    break;
                default: break;
            }
        }

        /**
	     * @Description: insert collector if absent, or throw exception
	     */
	    public void addCollector(@NonNull CollectorBean collector) throws ItemAlreadyExistException {
	        if( collector == null ) throw new NullPointerException("collector");
	        // The list is created on first use, so a bean built without collectors can still
	        // accept one.
	        if( collectors == null) collectors = new ArrayList<>();
            // contains matches by collector name only, so a collector with the same name but a
            // different class is still rejected as a duplicate.
            if (!collectors.contains(collector)) {
                collectors.add(collector);
            } else {
                throw new ItemAlreadyExistException("Collector Already Exist. " + collector.toString());
            }
        }

        /**
         * @Description: 线程不安全
         */
        public void removeCollector(@NonNull CollectorBean collector) {
	        if( collector == null ) throw new NullPointerException("collector");
	        // Removes the first entry with the same collector name. When the list was never
	        // created, this does nothing.
	        if( collectors != null )
                collectors.remove(collector);
        }

        /**
         * Returns the first collector whose name matches, or null if none does. It expects the
         * collectors list to be set.
         */
        public CollectorBean getCollectorByName(String collectorName) {
            CollectorBean collector = null;
            for (CollectorBean c : collectors) {
                if (c.getCollectorName().equals(collectorName)) {
                    collector = c;
                    break;
                }
            }
            return collector;
        }

        /**
         * Never returns null; the result is an empty list when no collectors are set.
         */
        public List<String> getCollectorNames(){
	        List<String> list = new ArrayList<>();
            if(collectors != null) {
                collectors.forEach( e-> list.add(e.getCollectorName()));
            }
            return list;
        }

        /**
         * Any one of these checks returning true means the job may be damaged. For example, with
         * the same jarName and collector "c" present in both versions with the same class and the
         * same prop keys, the result is false; removing one of c's prop keys makes it true.
         */
        public boolean canNewPluginDamegeJob(PluginBean oldPlugin, String collectorName) {
            if(!this.jarName.equals(oldPlugin.jarName)) {
                return true;
            }
            if(!this.getCollectorNames().contains(collectorName)) {
                return true;
            }
            // The name check above guarantees newColl is not null. oldColl is null if the old
            // plugin lacked the collector, which counts as a change that can damage the job.
            CollectorBean oldColl = oldPlugin.getCollectorByName(collectorName);
            CollectorBean newColl = this.getCollectorByName(collectorName);
            if(oldColl == null || newColl.canChangesMakeDamege(oldColl)) {
                return true;
            }

            return false;
        }

        @Override
        public ResourceType getResourceType() {
            return ResourceType.PLUGIN;
        }
}
