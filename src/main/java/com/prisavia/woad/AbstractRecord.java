/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.prisavia.woad;

@SuppressWarnings("ALL")
public abstract class AbstractRecord {

}
