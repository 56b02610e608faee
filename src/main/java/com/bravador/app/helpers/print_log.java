/*
 * Accepts log calls with a tag and a message; the two-string constructor has an empty body, so
 * every form produces no output.
 */
package com.bravador.app.helpers;

public class print_log {

    public print_log(String tag, boolean result){
        new print_log(tag, String.valueOf(result));
    }
    public print_log(String tag, String result){
    }

    public print_log(String result){
        new print_log("", ":" + result);
    }

}
