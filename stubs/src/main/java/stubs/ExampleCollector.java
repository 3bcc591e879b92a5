/*
 * STAND-IN for a plug-in project's collector, as the library's callers write them: the README runs
 * it with PluginInfoGenerator and TaskMain. It prints its two props and moves doneOffset on by one.
 */
package stubs;

import com.galrotix.aus.datain.plugin.AbstractDataCollector;
import com.galrotix.aus.meta.plugin.model.PropBean;
import com.galrotix.aus.meta.plugin.model.PropBean.PropType;

import java.util.Map;

public class ExampleCollector extends AbstractDataCollector {
    private PropBean message = new PropBean("message", "hello", PropType.TEXT, "text to print");
    private PropBean sourceTableRelation = new PropBean("sourceTableRelation", null, PropType.TEXTAREA, "tables joined");

    public long collect() {
        System.out.println("collected " + message.getValue() + " " + sourceTableRelation.getValue());
        setDoneOffset(String.valueOf(Long.parseLong(getDoneOffset()) + 1));
        return 1;
    }

    public void clean() {
    }

    public boolean srcAccess(Map<String, Object> conf) {
        return true;
    }

    public boolean sinkAccess(Map<String, Object> conf) {
        return true;
    }
}
