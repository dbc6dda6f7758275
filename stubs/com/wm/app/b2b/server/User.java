/*
 * Stand-in for the integration server's API: a user of the server.
 */
package com.wm.app.b2b.server;

public class User {

    private final String name;

    public User(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
