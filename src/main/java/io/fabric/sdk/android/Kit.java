/*
 * Kit is an abstract base for a unit that initializes in the background. injectParameters stores
 * the Fabric, callback and id manager and wraps the context; initialize then runs the kit's
 * InitializationTask on the Fabric's executor. Kits order themselves by their DependsOn
 * annotations, so a kit sorts after the kits it depends on. Subclasses supply the version, the
 * identifier and doInBackground; the pre-execute, post-execute and cancel methods are hooks with
 * empty or true defaults.
 */
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.DependsOn;
import io.fabric.sdk.android.services.concurrency.Task;

import java.io.File;
import java.util.Collection;

public abstract class Kit<Result> implements Comparable
{
    Fabric fabric;
    Context context;
    InitializationCallback<Result> initializationCallback;
    IdManager idManager;
    InitializationTask<Result> initializationTask;
    final DependsOn dependsOnAnnotation;

    public Kit() {
        this.initializationTask = new InitializationTask<Result>(this);
        // Null when the subclass lacks the DependsOn annotation; hasDependsOnAnnotation() reports whether it is present.
        this.dependsOnAnnotation = this.getClass().getAnnotation(DependsOn.class);
    }

    @Override
    public int compareTo(final Object another) {
        // Any argument that is not a Kit throws ClassCastException.
        return this.compareTo((Kit)another);
    }

    protected void onPostExecute(final Result result) {
    }

    protected void onCancelled(final Result result) {
    }

    void injectParameters(final Context context, final Fabric fabric, final InitializationCallback<Result> callback, final IdManager idManager) {
        this.fabric = fabric;
        // The wrapper is keyed by this kit's identifier and getPath, so the subclass's
        // getIdentifier must already answer here.
        this.context = new FabricContext(context, this.getIdentifier(), this.getPath());
        this.initializationCallback = callback;
        this.idManager = idManager;
    }

    final void initialize() {
        // This must follow injectParameters, which is the only place fabric is set.
        this.initializationTask.executeOnExecutor(this.fabric.getExecutorService(), new Void[] { null });
    }

    protected IdManager getIdManager() {
        return this.idManager;
    }

    public Context getContext() {
        return this.context;
    }

    public Fabric getFabric() {
        return this.fabric;
    }

    /**
     * For example, if getIdentifier() returns "abc" and the separator is "/", this gives ".Fabric/abc".
     */
    public String getPath() {
        return ".Fabric" + File.separator + this.getIdentifier();
    }

    /**
     * A direct dependency decides first. Otherwise annotated kits sort after unannotated ones. For
     * example, with A annotated and B not, A.compareTo(B) is 1 and B.compareTo(A) is -1, while two
     * kits that are both annotated, or both plain, compare as 0.
     */
    public int compareTo(final Kit other) {
        if (this.hasAnnotatedDependency(other)) {
            return 1;
        }
        if (other.hasAnnotatedDependency(this)) {
            return -1;
        }
        if (this.hasDependsOnAnnotation() && !other.hasDependsOnAnnotation()) {
            return 1;
        }
        if (this.hasDependsOnAnnotation() || !other.hasDependsOnAnnotation()) {
            return 0;
        }
        return -1;
    }

    /**
     * This is true when any class listed in this kit's DependsOn is the other kit's class or one
     * of its supertypes.
     */
    boolean hasAnnotatedDependency(final Kit other) {
        if (this.hasDependsOnAnnotation()) {
            for (final Class cls : this.dependsOnAnnotation.value()) {
                if (cls.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasDependsOnAnnotation() {
        return this.dependsOnAnnotation != null;
    }

    protected Collection<Task> getDependencies() {
        return this.initializationTask.getDependencies();
    }

    public abstract String getVersion();

    public abstract String getIdentifier();

    protected abstract Result doInBackground();

    protected boolean onPreExecute() {
        return true;
    }
}
