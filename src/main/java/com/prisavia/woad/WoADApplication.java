/*
 * Subclass of Android's Application that adds no state and overrides no methods.
 */
package com.prisavia.woad;

public class WoADApplication extends android.app.Application {


}
