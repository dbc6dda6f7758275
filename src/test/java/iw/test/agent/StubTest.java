/*
 * Tests stubs of pub.math:addInts. stub:on takes a scope and a definition whose type is pipeline,
 * service, exception or dynamic. A session stub hides a user stub, which hides a server stub.
 * startup and shutdown and enable and disable switch stubbing as recording's do. Incomplete
 * definitions are refused. Every stub is removed after each test.
 */
package iw.test.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import org.junit.After;
import org.junit.Test;

public class StubTest extends AgentTest {

    @After
    public void clearStubs() throws Exception
    {
        invoke("iw.test.agent.stub:removeAll");
    }

    static void on(String scope, IData stub) throws Exception
    {
        invoke("iw.test.agent.stub:on", "service", "pub.math:addInts", "scope", scope, "stub", stub);
    }

    static IData pipeline(String value)
    {
        // A pipeline stub: the call's result becomes data, so add returns the given value.
        return doc("type", "pipeline", "data", doc("value", value));
    }

    /**
     * A SERVICE stub's substitute that calls the stubbed service, which then runs for real.
     */
    public static void wrapper(IData pipeline) throws Exception
    {
        Service.doInvoke(NSName.create("pub.math:addInts"), pipeline);
        // The result "wrapped 5" shows that the wrapper's own call of addInts runs for real and is
        // not stubbed again.
        new IDataMap(pipeline).put("value", "wrapped " + get(pipeline, "value"));
    }

    @Test
    public void startupJoinsTheChainAndEnableSwitchesIt() throws Exception
    {
        on(null, pipeline("42"));
        assertEquals("Stubbing stopped", get(invoke("iw.test.agent.stub:shutdown"), "$message"));
        // After shutdown the real addInts runs even though the stub is still defined.
        assertEquals("5", add(2, 3));
        IData status = invoke("iw.test.agent.stub:status");
        assertEquals("false", get(status, "running"));

        assertEquals("Stubbing started", get(invoke("iw.test.agent.stub:startup"), "$message"));
        assertEquals("42", add(2, 3));
        // As with recording, disable keeps the processor in the chain but lets calls through.
        status = invoke("iw.test.agent.stub:disable");
        assertEquals("true", get(status, "running"));
        assertEquals("false", get(status, "enabled"));
        assertEquals("5", add(2, 3));
        assertEquals("true", get(invoke("iw.test.agent.stub:enable"), "enabled"));
        assertEquals("42", add(2, 3));
        assertEquals("Stubbing restarted", get(invoke("iw.test.agent.stub:startup"), "$message"));
    }

    @Test
    public void aNarrowerScopeHidesAWiderOne() throws Exception
    {
        on("server", pipeline("server"));
        on("user", pipeline("user"));
        on("session", pipeline("session"));
        IData listed = new IDataMap(invoke("iw.test.agent.stub:list")).getAsIData("stubbedServices");
        for(String scope : new String[] { "session", "user", "server" }) {
            assertArrayEquals(new String[] { "pub.math:addInts" }, new IDataMap(listed).getAsStringArray(scope));
        }
        // Session "test" of user "tester" sees all three stubs, and the session one wins.
        assertEquals("session", add(2, 3));

        session("other", "tester");
        // A new session for the same user falls back to the user stub; another user reaches the
        // server stub.
        assertEquals("user", add(2, 3));
        session("another", "someone");
        assertEquals("server", add(2, 3));

        session("test", "tester");
        // off without a scope removes only the session stub, so the user stub shows again.
        invoke("iw.test.agent.stub:off", "service", "pub.math:addInts");
        assertEquals("user", add(2, 3));
        invoke("iw.test.agent.stub:off", "service", "pub.math:addInts", "scope", "user");
        assertEquals("server", add(2, 3));
        invoke("iw.test.agent.stub:removeAll");
        assertEquals("5", add(2, 3));
    }

    @Test
    public void eachStubTypeReplacesTheCall() throws Exception
    {
        // The call goes to pub.string:concat with inString1 "x" and no second string, so value is
        // "x".
        on("session", doc("type", "service", "service", "pub.string:concat", "data", doc("inString1", "x")));
        assertEquals("x", add(2, 3));

        register("test.stub:wrapper", StubTest.class, "wrapper");
        on("session", doc("type", "service", "service", "test.stub:wrapper"));
        assertEquals("wrapped 5", add(2, 3));

        // The named class is created with the message and thrown, and assertFails sees "boom".
        on("session", doc("type", "exception", "exception", doc("class-name", "java.lang.IllegalStateException", "message", "boom")));
        assertFails("boom", () -> add(2, 3));

        // Input values in /.../ are regular expressions. A value starting with "\/" means the
        // literal text "/x/". A plain value must match exactly. An entry with error instead of
        // output throws that message.
        on("session", doc("type", "dynamic", "data", doc("$dynamic-stub-data", doc(
            "one", doc("input", doc("num1", "/[0-9]/"), "output", doc("value", "one digit")),
            "more", doc("input", doc("num1", "/[0-9]+/"), "output", doc("value", "digits")),
            "slash", doc("input", doc("num1", "\\/x/"), "output", doc("value", "slash")),
            "x", doc("input", doc("num1", "x"), "error", doc("message", "no x"))))));
        // 7 matches both "one" and "more", and the first entry wins. 12 matches only /[0-9]+/, so
        // the pattern must match the whole value.
        assertEquals("one digit", add(7, 3));
        assertEquals("digits", add(12, 3));
        assertEquals("slash", add("/x/", 3));
        assertFails("no x", () -> add("x", 3));
        // A value that no entry matches makes the call fail.
        assertFails("No dynamic stub input matches the pipeline", () -> add("y", 3));
    }

    @Test
    public void onRefusesIncompleteDefinitions() throws Exception
    {
        assertFails("No service to stub given", () -> invoke("iw.test.agent.stub:on", "stub", pipeline("1")));
        assertFails("Unknown stub scope: global", () -> on("global", pipeline("1")));
        assertFails("Unknown stub type: fake", () -> on(null, doc("type", "fake")));
        assertFails("The service stub of pub.math:addInts names no service to call instead", () -> on(null, doc("type", "service")));
        assertFails("Could not create the stub exception: java.lang.ClassNotFoundException: no.Such",
            () -> on(null, doc("type", "exception", "exception", doc("class-name", "no.Such"))));
        // on accepts a dynamic stub without $dynamic-stub-data; the error shows only when the
        // stubbed service is called.
        on("session", doc("type", "dynamic", "data", doc("other", doc())));
        assertFails("The dynamic stub data has no $dynamic-stub-data document", () -> add(2, 3));
    }
}
