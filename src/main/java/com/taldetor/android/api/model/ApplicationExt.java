/*
 * Extends Application with local data: an icon drawable, a version number and an ApplicationStates
 * value. Equality and hashing stay those of Application, so two instances differing only in these
 * fields compare equal.
 */
package com.taldetor.android.api.model;

import android.graphics.drawable.Drawable;

public class ApplicationExt extends Application {

    /**
     * Each extra field has a default (0, null, AVAILABLE) until a setter runs.
     */
    private int               version      = 0;
    private Drawable          iconDrawable = null;
    private ApplicationStates state        = ApplicationStates.AVAILABLE;

    public void setIconDrawable(Drawable draw) {
        this.iconDrawable = draw;
    }

    public Drawable getIconDrawable() {
        return this.iconDrawable;
    }

    public void setState(ApplicationStates appState) {
        this.state = appState;
    }

    public ApplicationStates getState() {
        return this.state;
    }

    public void setVersion(int verstion) {
        this.version = verstion;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * The parent hash: state and version stay out of it, as equals ignores them.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The identity test returns early, and every other case is decided by Application.equals
        // alone.
        if (this == obj)
            return true;

        return super.equals(obj);
    }
}
