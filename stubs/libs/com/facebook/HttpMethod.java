/*
 * Stand-in for the Facebook SDK's HttpMethod (the real SDK can't be had here): the HTTP method of a
 * GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET
}
