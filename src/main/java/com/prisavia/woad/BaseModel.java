/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.prisavia.woad;

public abstract class BaseModel {
}
