/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members that the kit base class
 * io/fabric/sdk/android/Kit.java calls.
 */
package io.fabric.sdk.android.services.concurrency;

public interface Task {
}
