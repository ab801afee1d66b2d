/*
 * Empty abstract base type with only a public no-argument constructor.
 */
package com.prisavia.woad;

public abstract class BaseModel2 {
    public BaseModel2() {
    }
}
