package com.prisavia.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of CoordinateUtils.parseAddresses: the addresses read, whether all were valid, the
 * address being read when parsing stopped, and how far into the text parsing got.
 */
public class AddressParseResult {
    private final List<String> addresses = new ArrayList<>();
    private boolean valid = true;
    private String currentAddress = null;
    private Integer parsedLength = -1;

    void addAddress(String address) {
        addresses.add(address);
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    void setCurrentAddress(String address) {
        currentAddress = address;
    }

    void setParsedLength(int length) {
        parsedLength = length;
    }

    Integer getParsedLength() {
        return parsedLength;
    }
}
