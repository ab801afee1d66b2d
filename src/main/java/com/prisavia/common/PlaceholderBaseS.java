/*
 * Empty abstract class with no members, so it cannot be instantiated itself.
 */
package com.prisavia.common;

public abstract class PlaceholderBaseS {
}
