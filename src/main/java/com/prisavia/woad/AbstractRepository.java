/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package com.prisavia.woad;

public abstract class AbstractRepository {
}
