/*
 * Wraps the list of application sub-catalogs that makes up one catalog.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class ApplicationCatalog {

    private List<ApplicationSubCatalog> appCategories;

    public ApplicationCatalog() {
        // Starts null, not empty, so callers must check before iterating.
        this.appCategories = null;
    }

    public List<ApplicationSubCatalog> getAppCategories() {
        return this.appCategories;
    }

    public void setAppCategories(List<ApplicationSubCatalog> appCategories) {
        this.appCategories = appCategories;
    }

}
