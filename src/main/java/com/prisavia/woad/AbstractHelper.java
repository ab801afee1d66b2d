/*
 * An empty abstract base type with no members or behavior.
 */
package com.prisavia.woad;

public abstract class AbstractHelper {}
