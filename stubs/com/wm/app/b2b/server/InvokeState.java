/*
 * Stand-in for the integration server's API: the state of the invocations on one thread, its
 * session and the stack of services being invoked, the current one on top.
 */
package com.wm.app.b2b.server;

import java.util.Stack;

public class InvokeState {

    private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);
    private final Stack callStack = new Stack();
    private Session session;

    public static InvokeState getCurrentState()
    {
        return current.get();
    }

    public static Session getCurrentSession()
    {
        return getCurrentState().session;
    }

    public static User getCurrentUser()
    {
        Session session = getCurrentSession();
        return session == null ? null : session.getUser();
    }

    public Session getSession()
    {
        return session;
    }

    public void setSession(Session session)
    {
        this.session = session;
    }

    public Stack getCallStack()
    {
        return callStack;
    }
}
