/*
 * Immutable holder for a person's title, first and last names and their school's name and address.
 * The constructor sets all five fields once and each getter returns its field unchanged.
 */
package com.fennovio.fennovio.model;

public class UserProfile {
    private final String title;
    private final String firstName;
    private final String lastName;
    private final String schoolName;
    private final String schoolAddress;

    /**
     * Arguments are stored as given, with no null or empty checks, in the order title, first name,
     * last name, school name, school address.
     */
    public UserProfile(String title, String firstName, String lastName, String schoolName, String schoolAddress) {
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.schoolName = schoolName;
        this.schoolAddress = schoolAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolAddress() {
        return schoolAddress;
    }
}
