/*
 * Tests the generated notifier flow services under iw.test.agent.notifier.generated. A local
 * notifier calls pub.sync:notify. A remote one calls pub.remote:invoke and needs a usable central
 * alias. removeAll deletes every generated service. After each test the notifiers are removed and
 * the alias is cleared.
 */
package iw.test.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;

import org.junit.After;
import org.junit.Test;

public class NotifierTest extends AgentTest {

    @After
    public void removeNotifiers() throws Exception
    {
        invoke("iw.test.agent.notifier:removeAll");
        config.set(doc("central.alias", ""));
    }

    static BaseService created(IData output)
    {
        // Returns null once the service is gone, which removeAllDeletesTheGeneratedServices relies
        // on.
        return Namespace.getService(NSName.create(get(output, "service")));
    }

    static String invokedService(BaseService notifier, int step)
    {
        // The cast throws ClassCastException if the node at that step is not an invoke step.
        return ((FlowInvoke)notifier.getFlow().getNodes().get(step)).getService();
    }

    @Test
    public void createGeneratesALocalNotifier() throws Exception
    {
        IData output = invoke("iw.test.agent.notifier:create", "uuid", "1a-2b");
        // The uuid "1a-2b" becomes "1a2b" in the name, so the hyphen is dropped.
        assertEquals("iw.test.agent.notifier.generated:1a2b", get(output, "service"));
        BaseService notifier = created(output);
        // Sized for the five expected inputs; a sixth field would throw
        // ArrayIndexOutOfBoundsException.
        String[] inputs = new String[5];
        NSField[] fields = notifier.getSignature().getInput().getFields();
        for(int i = 0; i < fields.length; i++) {
            inputs[i] = fields[i].getName();
        }
        assertArrayEquals(new String[] { "emitter", "event", "data", "exception", "exceptionMessage" }, inputs);
        assertEquals("notified", notifier.getSignature().getOutput().getFields()[0].getName());
        assertEquals("pub.sync:notify", invokedService(notifier, 0));
        // "1a2b" gives the same name as "1a-2b" above, so the second create clashes with the
        // first.
        assertFails("Could not create the notifier service: Node already exists: iw.test.agent.notifier.generated:1a2b",
            () -> invoke("iw.test.agent.notifier:create", "uuid", "1a2b"));
    }

    @Test
    public void createGeneratesARemoteNotifierForTheCentralAlias() throws Exception
    {
        assertFails("A remote notifier needs the central.alias setting",
            () -> invoke("iw.test.agent.notifier:create", "$alias", "central"));
        config.set(doc("central.alias", "central"));
        withoutInfo(() -> assertFails("Could not create the notifier service: The server at alias central does not have the IwTest package",
            () -> invoke("iw.test.agent.notifier:create", "$alias", "central")));

        IData output = invoke("iw.test.agent.notifier:create", "$alias", "central");
        // In a remote notifier the remote call is step 1, not step 0.
        assertEquals("pub.remote:invoke", invokedService(created(output), 1));
    }

    @Test
    public void removeAllDeletesTheGeneratedServices() throws Exception
    {
        IData first = invoke("iw.test.agent.notifier:create");
        IData second = invoke("iw.test.agent.notifier:create");
        String[] removed = new IDataMap(invoke("iw.test.agent.notifier:removeAll")).getAsStringArray("removedServices");
        // The removed services are listed in the order they were created.
        assertArrayEquals(new String[] { get(first, "service"), get(second, "service") }, removed);
        assertNull(created(first));
        assertEquals("No notifier services to remove", get(invoke("iw.test.agent.notifier:removeAll"), "$message"));

        // before any create has made the folder
        invoke("wm.server.ns:deleteNode", "node_nsName", "iw.test.agent.notifier.generated");
        // With the folder deleted, removeAll reports nothing to remove rather than failing, and
        // the next create makes the folder again.
        assertEquals("No notifier services to remove", get(invoke("iw.test.agent.notifier:removeAll"), "$message"));
        assertEquals("iw.test.agent.notifier.generated:n1", get(invoke("iw.test.agent.notifier:create", "uuid", "n1"), "service"));
    }
}
