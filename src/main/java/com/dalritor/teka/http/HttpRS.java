/*
 * Holds an HTTP response's status code and body text; toString gives, for code 200 and body ok,
 * the string {200}:ok.
 */
package com.dalritor.teka.http;

public class HttpRS {
    public String response_text;
    public int response_code;
    
    public HttpRS(){
        
    }
    
    public HttpRS(int response_code, String response_text) {
        this.response_code = response_code;
        this.response_text = response_text;
    }
    
    public String toString(){
        return "{" + response_code + "}:" + response_text;
    }
}
