package com.fennovio.fennovio.model;

public class UserProfile {
    private final String title;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String school;

    public UserProfile(String title, String firstName, String lastName, String email, String school) {
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.school = school;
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

    public String getEmail() {
        return email;
    }

    public String getSchool() {
        return school;
    }
}
