/*
 * Declares an empty abstract class with no members of its own.
 */
package com.prisavia.woad;

public abstract class AbstractStub {}
