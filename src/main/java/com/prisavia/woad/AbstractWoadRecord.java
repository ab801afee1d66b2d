/*
 * Declares an empty public abstract class with no fields, constructors or methods of its own.
 */
package com.prisavia.woad;

public abstract class AbstractWoadRecord {}
