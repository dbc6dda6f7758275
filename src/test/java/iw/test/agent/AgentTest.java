/*
 * Shared fixture for the agent tests. The static block starts the server once per JVM, each test
 * starts in session "test" for user "tester", and after each test class the settings the tests
 * change are put back through config.set. The helpers build IData documents from alternating keys
 * and values, invoke services by name, read results as strings and check that a call fails with a
 * given message. register, withoutIwTest and withoutInfo change the namespace or the package
 * table; the last two undo their change in a finally block, even when the call throws.
 */
package iw.test.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;

/**
 * Starts the server stand-in once, as the runner does, and gives each test a session.
 */
public abstract class AgentTest {

    static {
        try {
            Main.start();
        } catch (Exception e) {
            // Wrapping the failure makes initialization of this class fail, so every subclass test
            // errors out instead of running against a server that did not start.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so lambdas that call invoke can be
     * passed to assertFails, withoutIwTest and withoutInfo.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Runs before every test, so a test that switched sessions, as StubTest does, leaves the next
     * test back in "test"/"tester".
     */
    @Before
    public void openSession()
    {
        session("test", "tester");
    }

    /**
     * Runs once after all tests of a class and resets storage location, sample interval, signature
     * use, logger level and central alias, so one class's settings do not carry into the next.
     */
    @AfterClass
    public static void restoreSettings() throws Exception
    {
        config.set(doc("record.storage.location", "pipeline", "record.sample.interval.ms", "2000",
            "record.services.use.service.signature", "true", "logger.level", "info", "central.alias", ""));
    }

    static void session(String id, String user)
    {
        // The session is set on the current thread's invoke state, so later Service.doInvoke calls
        // on this thread run in it; stub scopes depend on its id and user.
        InvokeState.getCurrentState().setSession(SessionManager.create().createSession(id, new User(user)));
    }

    static IData doc(Object... keysAndValues)
    {
        IDataMap map = new IDataMap();
        // Even positions are keys and odd positions are values: doc("a", "1", "b", 2) maps a to
        // "1" and b to 2. A non-String key throws ClassCastException, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. Values may be nested documents or
        // arrays.
        for(int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String)keysAndValues[i], keysAndValues[i + 1]);
        }
        return map.getIData();
    }

    static IData invoke(String service, Object... keysAndValues) throws Exception
    {
        // With no key/value arguments the service gets an empty input document; the returned IData
        // is the service's output pipeline.
        return Service.doInvoke(NSName.create(service), doc(keysAndValues));
    }

    static String add(Object num1, Object num2) throws Exception
    {
        // Arguments may be numbers or strings and are passed unchanged. add(2, 3) gives "5" unless
        // a stub or a recording changes the call.
        return get(invoke("pub.math:addInts", "num1", num1, "num2", num2), "value");
    }

    static String get(IData data, String key)
    {
        return new IDataMap(data).getAsString(key);
    }

    static void assertFails(String message, Call call)
    {
        // fail throws AssertionError, an Error rather than an Exception, so it escapes the catch
        // below and a call that does not throw fails the test.
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception e) {
            // When the thrown exception wraps another, the wrapped exception's message is the one
            // compared, not the wrapper's.
            assertEquals(message, e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        }
    }

    /**
     * Registers a static method of the test class as a Java service of the Host package.
     */
    static void register(String name, Class<?> test, String method) throws Exception
    {
        // The service gets input and output records named in and out.
        NSSignature signature = new NSSignature(new NSRecord(Namespace.current(), "in", 0), new NSRecord(Namespace.current(), "out", 0));
        // getMethod finds only public methods, so the named method must be public, static and take
        // a single IData.
        Namespace.current().putNode(new BaseService(NSName.create(name), signature, test.getMethod(method, IData.class), null),
            PackageManager.getPackage("Host"));
    }

    /**
     * Runs the call while the runner's IwTest package is not installed.
     */
    @SuppressWarnings("unchecked")
    static void withoutIwTest(Call call) throws Exception
    {
        // packages is a private static field of PackageManager, so it is read by reflection with a
        // null instance.
        Field field = PackageManager.class.getDeclaredField("packages");
        field.setAccessible(true);
        Map<String, Object> packages = (Map<String, Object>)field.get(null);
        // remove returns the entry it takes out, and the finally block puts that same entry back.
        Object central = packages.remove("IwTest");
        try {
            call.run();
        } finally {
            packages.put("IwTest", central);
        }
    }

    /**
     * Runs the call while the central server's iw.test.admin:info is not there.
     */
    static void withoutInfo(Call call) throws Exception
    {
        // deleteNode returns the removed node, and the finally block puts it back into its own
        // package.
        NSNode info = Namespace.current().deleteNode(NSName.create("iw.test.admin:info"));
        try {
            call.run();
        } finally {
            Namespace.current().putNode(info, info.getPackage());
        }
    }
}
