/*
 * One role of a UserProfile, carrying only its name string.
 */
package com.dalteria.ppm.my.model;

public class Roles {
    private String name;

    public String getName() {
        return name;
    }
}
