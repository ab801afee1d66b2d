package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The contacts (table contact) as the contact screens, the compose screen and the message view
 * use them. Writes run on a worker thread; the list is read through LiveData.
 */
public class ContactRepository {
    private final ContactDao contactDao;
    private final LiveData<List<ContactRecord>> contacts;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unchecked")
    public ContactRepository(Application application) {
        // AppDatabase_Impl hands out the contact DAO under this accessor's name.
        contactDao = AppDatabase.getInstance(application).contactDao();
        contacts = (LiveData<List<ContactRecord>>) contactDao.getAll();
    }

    /**
     * All contacts; the same LiveData on every call, so its value is the list last read.
     */
    public LiveData<List<ContactRecord>> getContacts() {
        return contacts;
    }

    /**
     * The contacts whose To field is exactly the callsign.
     */
    public LiveData findByCallsign(String callsign) {
        return contactDao.getByName(callsign);
    }

    /**
     * A new contact (row id 0) is added; one with a row id replaces that row.
     */
    public void save(ContactRecord contact) {
        writer.execute(() -> contactDao.insert(contact));
    }

    public void delete(ContactRecord contact) {
        writer.execute(() -> contactDao.delete(contact));
    }

    /**
     * Whether a contact of the list last read has this name.
     */
    public boolean nameExists(String name) {
        List<ContactRecord> list = contacts.getValue();
        if (list != null)
            for (ContactRecord contact : list)
                if (name.equals(contact.name))
                    return true;
        return false;
    }
}
