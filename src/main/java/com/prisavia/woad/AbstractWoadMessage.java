/*
 * Declares an empty public abstract class; it has no fields, constructors or methods.
 */
package com.prisavia.woad;

public abstract class AbstractWoadMessage {}
