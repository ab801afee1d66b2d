package com.prisavia.woad;

/**
 * A row of catalog_query_category as the catalog refresh writes it: its title and the time stamp
 * of the refresh that wrote it.
 */
public class CatalogCategory {
    public String title;
    public long updated;

    public CatalogCategory(String title, long updated) {
        this.title = title;
        this.updated = updated;
    }
}
