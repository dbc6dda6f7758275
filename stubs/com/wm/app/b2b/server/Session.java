/*
 * Stand-in for the integration server's API: a client session of a user, holding named values.
 */
package com.wm.app.b2b.server;

import java.util.Hashtable;

public class Session extends Hashtable<Object, Object> {

    private final User user;

    public Session(User user)
    {
        this.user = user;
    }

    public User getUser()
    {
        return user;
    }
}
