package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.DependsOn;
import io.fabric.sdk.android.services.concurrency.Task;

import java.io.File;
import java.util.Collection;

public abstract class h<Result> implements Comparable
{
    Fabric e;
    Context g;
    InitializationCallback<Result> h;
    IdManager i;
    InitializationTask<Result> f;
    final DependsOn j_3;

    public h() {
        this.f = new InitializationTask<Result>(this);
        // Null when the subclass lacks the DependsOn annotation; u() reports whether it is present.
        this.j_3 = this.getClass().getAnnotation(DependsOn.class);
    }

    @Override
    public int compareTo(final Object another) {
        // Any argument that is not an h throws ClassCastException.
        return this.a((h)another);
    }

    protected void a(final Result result) {
    }

    protected void b(final Result result) {
    }

    void a(final Context context, final Fabric fabric, final InitializationCallback<Result> callback, final IdManager idManager) {
        this.e = fabric;
        this.g = new FabricContext(context, this.b(), this.t());
        this.h = callback;
        this.i = idManager;
    }

    final void p() {
        // Passes a single null Void argument.
        this.f.executeOnExecutor(this.e.getExecutorService(), new Void[] { null });
    }

    protected IdManager q() {
        return this.i;
    }

    public Context r() {
        return this.g;
    }

    public Fabric s() {
        return this.e;
    }

    /**
     * For example, if b() returns "abc" and the separator is "/", this gives ".Fabric/abc".
     */
    public String t() {
        return ".Fabric" + File.separator + this.b();
    }

    /**
     * A class listed in the other's annotation sorts first; otherwise an annotated instance sorts
     * after an unannotated one, and two annotated or two unannotated instances compare equal.
     */
    public int a(final h other) {
        if (this.b(other)) {
            return 1;
        }
        if (other.b(this)) {
            return -1;
        }
        if (this.u() && !other.u()) {
            return 1;
        }
        if (this.u() || !other.u()) {
            return 0;
        }
        return -1;
    }

    boolean b(final h other) {
        if (this.u()) {
            // A listed class also matches subclasses of it; with no annotation this never matches.
            for (final Class cls : this.j_3.value()) {
                if (cls.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean u() {
        return this.j_3 != null;
    }

    protected Collection<Task> v() {
        return this.f.getDependencies();
    }

    public abstract String a();

    public abstract String b();

    protected abstract Result e();

    protected boolean b_() {
        return true;
    }
}
