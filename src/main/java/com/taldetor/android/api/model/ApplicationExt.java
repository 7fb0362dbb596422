package com.taldetor.android.api.model;

import android.graphics.drawable.Drawable;

public class ApplicationExt extends Application {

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
     * Adds state and version to the parent hash, so two objects equal by the parent rule can still
     * hash differently.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + (state == null ? 0 : state.hashCode());
        result = 31 * result + version;

        return result;
    }

    /**
     * Equality is left to the parent and ignores state, version and icon.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        return super.equals(obj);
    }
}
