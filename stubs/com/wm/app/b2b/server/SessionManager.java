/*
 * Stand-in for the integration server's API: the open sessions by id.
 */
package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;

public class SessionManager {

    private static final SessionManager instance = new SessionManager();
    private final Hashtable<String, Session> sessions = new Hashtable<String, Session>();

    public static SessionManager create()
    {
        return instance;
    }

    public Enumeration<String> getSessionIDs()
    {
        return sessions.keys();
    }

    public Session getSession(String id)
    {
        return sessions.get(id);
    }

    /**
     * Returns the session with this id, opening it for the user when there is none.
     */
    public Session createSession(String id, User user)
    {
        return sessions.computeIfAbsent(id, key -> new Session(user));
    }
}
