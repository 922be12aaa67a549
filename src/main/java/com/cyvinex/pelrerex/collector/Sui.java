/*
 * Holds the id and lifetime parsed from a SUI response; the id defaults to empty and the lifetime
 * to zero, so an unset Sui has no id.
 */
package com.cyvinex.pelrerex.collector;

public class Sui {
    private String id = "";
    private int creationDate = 0;
    private int lifetime = 0;
    private String deviceType = "SMARTPHONE";
    private String operatingSystem = "android";

    public String getId() {
        return this.id;
    }

    int getLifetime() {
        return this.lifetime;
    }

    void setId(String id) {
        this.id = id;
    }

    void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    Sui() {}
}
