/*
 * Holds the metadata of one scheduled job: where its code lives, how it is scheduled, its last run
 * and current status, and a list of custom key/value props. A job can be read from a YAML file,
 * whose specialProps map is turned into PropBean entries before the whole map is bound to the bean
 * through a JSON round trip. toJSON and fromJson use the class-wide gson instance, flat turns the
 * bean into a one-level map, and valid checks required fields before a create or modify.
 */
package com.galrotix.aus.meta.datain.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.meta.plugin.model.PropBean;

import java.beans.ConstructorProperties;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"jobName","owner","description","createDate","pluginName","jarName","collectorName",
		"clazzName","scheduleStrategy","startTriggerTime","endTriggerTime","cronExpression","misfireStrategy",
		"concurrent","doneOffset","assignedNode","lastStartTime","lastSpendSecond","lastResult","logFilePath",
		"nextStartTime","schStatus","runStatus","visable","javaOpts","specialProps"})
}))
public class JobBean extends MetaBean {
	private static final long serialVersionUID = 1L;
	 // CYCLE makes valid also require endTriggerTime and cronExpression; EnumOrdinalSerializer
	 // encodes these constants by position, so reordering them changes what stored numbers mean.
	 public enum ScheduleStrategy {
	    	ONCE,CYCLE
	 }
	 public enum MisfireStrategy {
	    	DO_NOTHING, FIRE_ONCE_NOW, FIRE_ALL_MISSED
	 }
	 public enum JobValidStatus {
	    	VALID, INVALID
	 }
	 
	 public enum JobRunStatus {
		 RUNNING, READY, END	 
	 }
	 public enum ResultType {
	    	SUCCEED, FAILED, KILLED
	 }
	 public enum JobSchStatus {
		 ON, OFF
	 }
	
    private String jobName;
    private String owner;
    private String description;
    private String createDate;
    private String pluginName;
    private String jarName;
    private String collectorName;
    private String clazzName;

    // 调度部分
    private ScheduleStrategy scheduleStrategy;
    private String startTriggerTime;
    private String endTriggerTime; // 终止时间
    private String cronExpression;
    private MisfireStrategy misfireStrategy;
    private Boolean concurrent; // 允许并发
    private String doneOffset;//维表增量
    // 任务状态部分
    private String assignedNode = null;
    private String lastStartTime = null;
    private Long lastSpendSecond;
    private ResultType lastResult;
    private String logFilePath = null;
    private String nextStartTime = null;
    private JobSchStatus schStatus = null;
    private JobRunStatus runStatus = null;
    private Visable visable = null;
    // 自定义部分
    private String javaOpts = null;
    private List<PropBean> specialProps;

	@Override
	public String toJSON() {
		return gson.toJson(this);
	}
	
	public static JobBean fromJson(String json) {
		return gson.fromJson(json, JobBean.class);
	}
	
	public JobBean(String jobName) {
		this.jobName = jobName;
	}

	@SuppressWarnings("unchecked")
	public static JobBean getJobBeanFile(String file) throws IOException {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		try (InputStream input = new FileInputStream(file)){
		    // SafeConstructor limits the YAML to standard types such as maps, lists, strings and
		    // numbers, so no arbitrary classes are built from the file.
		    Yaml yaml = new Yaml(new SafeConstructor());
		    Map<String,Object> conf  = yaml.load(input);
		    // The YAML gives specialProps as a nested map; it is replaced by a PropBean list so
		    // Gson can bind it to the field's type, and a missing or empty map becomes null.
		    conf.put("specialProps", mapToPropSet((Map<String,?>)conf.get("specialProps")));
		    // Converting the map to JSON and back binds entries to fields by name; keys that match
		    // no field are ignored by Gson.
		    return gson.fromJson(gson.toJson(conf), JobBean.class);
		}
	}
	
	public static List<PropBean> mapToPropSet(Map<String,?>conf) {
		// Null or empty input yields null, not an empty list. A number or boolean value becomes
		// its text.
		if (conf == null || conf.isEmpty() ) {
			return null;
		}
		List<PropBean> set = new ArrayList<>();
		// A null value stays null here rather than becoming the text "null".
		conf.forEach((k,v)-> set.add(new PropBean(k,Objects.toString(v,null))));
		return set;
	}
	
	public static Map<String,Object> propSetToMap(List<PropBean> props) {
		if (props == null || props.isEmpty()) {
			return null;
		}
		// LinkedHashMap keeps the list order; a repeated key keeps its first position but takes
		// the later value, so [a=1, b=2, a=3] gives {a=3, b=2}.
		Map<String,Object> map = new LinkedHashMap<>();
		props.forEach(e-> map.put(e.getKey(),e.getValue()));
		return map;
	} 
	// specialProps entries are lifted to top-level keys, so a prop key equal to a field name
	// overwrites that field's value. A job without specialProps has none to lift.
	@SuppressWarnings("unchecked")
	public Map<String, Object> flat(){
		// Serializing the bean and parsing it back as a map yields Gson's generic form, in which
		// each prop is itself a map whose "key" and "value" entries are read below.
		Map<String, Object> map =  gson.fromJson(gson.toJson(this), new TypeToken<Map<String, Object>>(){}.getType());
		List<Map<String, String>> specialProps = (List<Map<String, String>>) map.remove("specialProps");
		if (specialProps != null) {
			for (Map<String, String> prop : specialProps) {
				map.put(prop.get("key"),prop.get("value"));
			}
		}
		return map;
	}

	// Only props already in the list get new values; keys in conf with no matching prop are
	// ignored, so {x=1} applied to props [y=0] changes nothing.
	public void updateSpecialProps(Map<String,String> conf) {
       if (specialProps == null) return;
       specialProps.forEach(e-> {
    	     if (conf.containsKey(e.getKey())) {
    	    	  e.setValue(conf.get(e.getKey()));
    	     }
     	});
	}


 	public void updateSpecialProp(String key,String value) {
		updateSpecialProp(new PropBean(key,value));
	}
	
	// Any entry equal to bean is removed and bean is appended, so a replaced prop moves to the end
	// of the list. A job without props gets a new list.
	public void updateSpecialProp(PropBean bean) {
		if (specialProps == null) specialProps = new ArrayList<>();
		specialProps.remove(bean);
		specialProps.add(bean);
	}
	
	public void updateSpecialProps(Collection<PropBean> props) {
		if (props == null) 
			return; 
		for (PropBean b : props) {
			updateSpecialProp(b);
		}
	}
	
    // Looks up only fields declared in JobBean itself, not inherited ones; an unknown name, a
    // value of the wrong type or any other reflective failure is reported as an AusException
    // carrying the field name.
    public void setAttr(String fieldName,Object value) throws AusException {
		try {
			Field f = JobBean.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(this, value);
		} catch (Exception e) {
			throw new AusException(ErrorCode.METADATA_OPERATION_EXCEPTION,fieldName);
		}
    }
	
	// Each status is followed by the separator, the last one included: ON and READY with a null
	// sep give "ON-READY-", and an unset status prints as null.
	public String getAllStatus(String sep) {
		if (sep == null) sep = "-";
		StringBuilder buf = new StringBuilder();
		buf.append(schStatus).append(sep);
		buf.append(runStatus).append(sep);
		return buf.toString();
	}
	
	@Override
	public String getKey() {
		return jobName;
	}
	
	// jobName is checked for every operation type; the other checks run only for CREATE and
	// MODIFY, where a CYCLE job also needs endTriggerTime and cronExpression and specialProps is
	// checked as well.
	@Override
	public void valid(String operator,OperationType type) throws AusException {
		AusAssert.assertFieldValid("jobName",jobName);
		switch(type) {
		case CREATE:
		case MODIFY:
			assertStringFields("pluginName","jarName","collectorName","clazzName",
					"startTriggerTime","doneOffset");
			
			if (scheduleStrategy == ScheduleStrategy.CYCLE) {
	         assertStringFields("endTriggerTime","cronExpression");
			}
			AusAssert.assertFieldNotEmpty("specialProps",getSpecialProps());
            break;
         default:
 	        break;
		}
	}
	
	 // Writes a ScheduleStrategy as its ordinal, so CYCLE becomes 1, and reads a number back as an
	 // index into values(); a number outside 0 to 1 throws ArrayIndexOutOfBoundsException.
	 public static class EnumOrdinalSerializer implements JsonSerializer<ScheduleStrategy>, JsonDeserializer<ScheduleStrategy> {
	    
         @Override
		 public JsonElement serialize(ScheduleStrategy src, Type typeOfSrc, JsonSerializationContext context) {
        	return new JsonPrimitive(src.ordinal());
        }

         @Override
         public ScheduleStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return ScheduleStrategy.values()[json.getAsInt()];
        }
    }
	 
	 // Prints the ordinal encoding of CYCLE and decodes "1" back, then registers a shutdown hook
	 // that deletes a file and sleeps ten seconds, leaving time to stop the JVM and see the hook
	 // run.
	 public static void main(String[] args) {
		
		  GsonBuilder gsonBuilder = new GsonBuilder();
		
	        gsonBuilder.registerTypeAdapter(ScheduleStrategy.class, new EnumOrdinalSerializer());
	        Gson gson = gsonBuilder.create();
	        System.out.println(gson.toJson(ScheduleStrategy.CYCLE));
	        System.out.println(gson.fromJson("1",ScheduleStrategy.class));
	        Runtime.getRuntime().addShutdownHook(new Thread() {
	            @Override
	            public void run() {
                    System.out.println("Shutdown-hook activated ...");
                    try {
						Files.deleteIfExists(Paths.get("/Users/jdoe/workspace", "t.info"));
					} catch (IOException e) {
						e.printStackTrace();
					}
                    System.out.println("Shutdown-hook successfully executed ...");
	            }
	        });
	        try {
				Thread.sleep(10000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.JOB;
	}
 
}
