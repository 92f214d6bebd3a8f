/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members that the kit base class
 * io/fabric/sdk/android/Kit.java calls.
 * Kits receive it at injection; nothing reads ids from it here.
 */
package io.fabric.sdk.android.services.common;

public class IdManager {
}
