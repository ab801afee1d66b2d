/*
 * Declares an empty abstract base class with no members.
 */
package com.prisavia.woad;

public abstract class BaseHelper {

}
