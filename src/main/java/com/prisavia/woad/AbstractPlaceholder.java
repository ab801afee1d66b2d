/*
 * Declares an empty abstract class that has no members or behavior of its own.
 */
package com.prisavia.woad;

public abstract class AbstractPlaceholder {
}
