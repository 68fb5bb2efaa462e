/*
 * STAND-IN for the CamCard SDK's recognition result (com.intsig.sdk.ContactInfo), which no package
 * registry serves: the items of one card, with only the members this app reads.
 */
package com.intsig.sdk;

import java.io.Serializable;
import java.util.List;

public class ContactInfo implements Serializable {

    public static final int TYPE_NAME = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_COMPANY = 4;
    public static final int TYPE_ADDRESS = 5;
    /** Phone sub-type of a mobile number. */
    public static final int SUBTYPE_MOBILE = 2;

    private final List<ContactItem> items;

    public ContactInfo(List<ContactItem> items) {
        this.items = items;
    }

    public List<ContactItem> getItems() {
        return items;
    }

    public static class ContactItem implements Serializable {
        public final int type;
        private final int subType;
        private final String value;

        public ContactItem(int type, int subType, String value) {
            this.type = type;
            this.subType = subType;
            this.value = value;
        }

        public int getSubType() {
            return subType;
        }

        public String getValue() {
            return value;
        }
    }

    public static class NameItem extends ContactItem {
        private final String firstName;
        private final String middleName;
        private final String lastName;

        public NameItem(String firstName, String middleName, String lastName) {
            super(TYPE_NAME, 0, firstName + " " + lastName);
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    public static class CompanyItem extends ContactItem {
        private final String company;
        private final String title;

        public CompanyItem(String company, String title) {
            super(TYPE_COMPANY, 0, company);
            this.company = company;
            this.title = title;
        }

        public String getCompany() {
            return company;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class AddressItem extends ContactItem {
        private final String street;
        private final String postCode;
        private final String city;
        private final String country;

        public AddressItem(String street, String postCode, String city, String country) {
            super(TYPE_ADDRESS, 0, street + ", " + postCode + " " + city + ", " + country);
            this.street = street;
            this.postCode = postCode;
            this.city = city;
            this.country = country;
        }

        public String getAddress() {
            return getValue();
        }

        public String getStreet() {
            return street;
        }

        public String getPostCode() {
            return postCode;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }
    }
}
