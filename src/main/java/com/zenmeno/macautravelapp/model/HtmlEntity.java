/*
 * Carries an HTML tag string and an integer height, written through setters and with no getters.
 */
package com.zenmeno.macautravelapp.model;

/** Payload of html_get_height. */
public class HtmlEntity {
    private String htmlTag;
    private int height;

    public void setHtmlTag(String htmlTag) {
        this.htmlTag = htmlTag;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
