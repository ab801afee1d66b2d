package com.prisavia.woad;

/**
 * A tactical (auxiliary) address: a row of the tactical table. defaultSender is not stored; it
 * marks the address chosen as the default sender in the settings.
 */
public class ItemEntity {
    public long id;
    public String address;
    public String password;
    public boolean enabled;
    public boolean defaultSender;

    public ItemEntity() {
        id = 0;
        address = "";
        password = "";
        enabled = true;
        defaultSender = false;
    }

    public ItemEntity(ItemEntity from) {
        id = from.id;
        address = from.address;
        password = from.password;
        enabled = from.enabled;
        defaultSender = from.defaultSender;
    }
}
