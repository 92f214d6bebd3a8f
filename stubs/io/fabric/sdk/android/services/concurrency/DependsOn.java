/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members that the kit base class
 * io/fabric/sdk/android/Kit.java calls.
 * Names the kit classes a kit depends on; Kit.compareTo orders kits by it.
 */
package io.fabric.sdk.android.services.concurrency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn {
	Class<?>[] value();
}
