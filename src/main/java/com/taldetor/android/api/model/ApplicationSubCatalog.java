package com.taldetor.android.api.model;

import java.util.List;

/**
 * One category of the "other games" catalogue; catalog is also the name of its icon on the server.
 */
public class ApplicationSubCatalog {

    private String catalogName = null;
    private String catalog = null;
    private String marketQuery = null;
    /**
     * Null when the category has no apps.
     */
    private List<Application> apps = null;

    public ApplicationSubCatalog() {
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setMarketQuery(String marketQuery) {
        this.marketQuery = marketQuery;
    }

    public void setApps(List<Application> apps) {
        // Stored as given, not copied; null marks a category with no apps.
        this.apps = apps;
    }

}
