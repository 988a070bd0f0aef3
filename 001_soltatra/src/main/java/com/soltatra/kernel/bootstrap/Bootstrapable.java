package com.soltatra.kernel.bootstrap;

import java.io.Serializable;

/**
 * A piece of work that the server hands to an agent by value; the agent runs it.
 */
public interface Bootstrapable extends Serializable
{
    /**
     * The object arrives by value, so everything it needs must be serializable.
     */
    void run() throws Exception;
}
