package com.bravador.app.helpers;

public class print_log {

    public print_log(String tag, boolean result){
        String result_str = String.valueOf(result);
        new print_log(tag, result_str);
    }
    /**
     * The body is empty, so nothing is logged; other constructors forward here.
     */
    public print_log(String tag, String result){
    }

    public print_log(String result){
        new print_log("", ":" + result);
    }

}
