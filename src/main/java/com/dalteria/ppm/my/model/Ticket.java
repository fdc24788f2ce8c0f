/*
 * Holds only a name string, with a getter and no setter.
 */
package com.dalteria.ppm.my.model;

public class Ticket {
    private String name;

    public String getName() {
        return name;
    }
}
