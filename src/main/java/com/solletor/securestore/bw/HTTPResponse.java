package com.solletor.securestore.bw;

/**
 * The body of a Security Service server's answer.
 */
public class HTTPResponse {
    private String content;

    public HTTPResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
