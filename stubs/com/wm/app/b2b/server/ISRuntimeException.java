/*
 * Stand-in for the integration server's API: an unchecked error of the server.
 */
package com.wm.app.b2b.server;

public class ISRuntimeException extends RuntimeException {}
