package com.dalteria.ppm.my.model;

import java.util.List;

/**
 * birthdate is kept as the server sends it: seconds since the epoch for staff profiles,
 * "yyyy-MM-dd HH:mm:ss" for a wallet's consumer.
 */
public class UserProfile {
    private Long id;

    private String firstname;

    private String lastname;

    private String email;

    private String telephone;

    private String gender;

    private String birthdate;

    private List<Roles> roles;

    private List<Usermeta> usermeta;

    public Long getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public List<Roles> getRoles() {
        return roles;
    }

    public List<Usermeta> getUsermeta() {
        return usermeta;
    }
}
