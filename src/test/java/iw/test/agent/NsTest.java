/*
 * Tests the namespace services. listPackages reports manifest facts per package. listServices
 * filters by package and by part of the service name. getReferencedServices follows the invoke
 * steps of a flow into the flows it calls.
 */
package iw.test.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NsTest extends AgentTest {

    /**
     * Keeps the items' order, so the lists can be compared with List.of.
     */
    static List<String> values(IData[] items, String key)
    {
        List<String> values = new ArrayList<String>();
        for(IData item : items) {
            values.add(get(item, key));
        }
        return values;
    }

    static IData[] list(IData output, String key)
    {
        return new IDataMap(output).getAsIDataArray(key);
    }

    @Test
    public void listPackagesGivesTheManifestFacts() throws Exception
    {
        IData[] packages = list(invoke("iw.test.agent.manage.ns:listPackages"), "packages");
        // indexOf gives -1 if the package is missing, and packages[-1] then throws instead of
        // failing an assertion.
        int agent = values(packages, "name").indexOf("IwTestAgent");
        assertEquals("true", get(packages[agent], "enabled"));
        assertEquals("false", get(packages[agent], "system-package"));
        assertEquals("true", get(packages[values(packages, "name").indexOf("Host")], "system-package"));
    }

    @Test
    public void listServicesFiltersByPackageAndNamePart() throws Exception
    {
        List<String> agent = values(list(invoke("iw.test.agent.manage.ns:listServices", "package", "IwTestAgent"), "services"), "nsname");
        assertEquals(true, agent.contains("iw.test.agent.stub:on") && agent.contains("iw.test.agent.manage.ns:listServices"));
        assertEquals(false, agent.contains("pub.math:addInts"));
        // "ADDint" finds addInts, so the name match ignores case.
        assertEquals(List.of("pub.math:addInts"),
            values(list(invoke("iw.test.agent.manage.ns:listServices", "serviceNamePart", "ADDint"), "services"), "nsname"));
        // wm.server.ns:deleteNode exists (NotifierTest invokes it) but is not listed. A single "a"
        // also gives no services, though "addInts" contains it.
        assertEquals(0, list(invoke("iw.test.agent.manage.ns:listServices", "serviceNamePart", "deleteNode"), "services").length);
        assertEquals(0, list(invoke("iw.test.agent.manage.ns:listServices", "serviceNamePart", "a"), "services").length);
    }

    @Test
    public void getReferencedServicesFollowsInvokeSteps() throws Exception
    {
        String notifier = get(invoke("iw.test.agent.notifier:create"), "service");
        // Builds test.ns:outer with three invoke steps: the notifier, addInts, then the notifier
        // again.
        FlowRoot root = new FlowRoot(null);
        root.addNode(new FlowInvoke(new Values(new Object[][] { { "service", notifier } })));
        root.addNode(new FlowInvoke(new Values(new Object[][] { { "service", "pub.math:addInts" } })));
        root.addNode(new FlowInvoke(new Values(new Object[][] { { "service", notifier } })));
        ServerAPI.registerFlowService("IwTestAgent", NSName.create("test.ns:outer"), root, null);
        try {
            IData output = invoke("iw.test.agent.manage.ns:getReferencedServices", "service-name", "test.ns:outer");
            IData[] references = list(output, "references");
            // The notifier is listed once although it is invoked twice. Its own callee
            // pub.sync:notify comes right after it, before addInts. That callee's package is
            // reported as "unknown".
            assertEquals(List.of(notifier, "pub.sync:notify", "pub.math:addInts"), values(references, "name"));
            assertEquals(List.of("IwTestAgent", "unknown", "Host"), values(references, "package"));

            IData[] filtered = list(output, "filtered-references");
            // Unlike references, filtered-references keeps one entry per step, repeats included.
            // Each entry is typed flow or java, and flow entries nest their own references.
            assertEquals(List.of(notifier, "pub.math:addInts", notifier), values(filtered, "service"));
            assertEquals(List.of("flow", "java", "flow"), values(filtered, "type"));
            assertArrayEquals(new String[] { "pub.sync:notify" }, values(list(filtered[0], "references"), "service").toArray());
        } finally {
            // The flow and the notifier are removed even when an assertion fails, so they do not
            // show up in other tests.
            Namespace.current().deleteNode(NSName.create("test.ns:outer"));
            invoke("iw.test.agent.notifier:removeAll");
        }
    }
}
