/*
 * Declares generate and read operations whose bodies take no action.
 */
package com.pritavel.dev.entry;

public class PackageManager {

    public void generate() {

    }

    public void read() {

    }

}
