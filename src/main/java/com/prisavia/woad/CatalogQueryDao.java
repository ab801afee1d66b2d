package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.Map;

/**
 * Data access for the inquiry catalog: its categories and the inquiries in them.
 */
public interface CatalogQueryDao {

    void insertInquiries(List<CatalogInquiryRecord> inquiries);

    void insertCategories(List<CatalogCategory> categories);

    void deleteInquiriesNotUpdatedSince(long updated);

    void deleteCategoriesNotUpdatedSince(long updated);

    void setInquirySelected(String id, int selected);

    LiveData<List<CatalogQueryInquiry>> getSelectedInquiries();

    void setCategoryExpanded(String category, int expanded);

    LiveData<Map<CatalogQueryCategory, List<CatalogQueryInquiry>>> getCategoriesWithInquiries();

    void clearSelections();
}
