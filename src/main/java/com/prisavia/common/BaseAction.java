/*
 * Abstract action whose subclasses supply the work in run().
 */
package com.prisavia.common;

public abstract class BaseAction {
    public abstract void run();
}
