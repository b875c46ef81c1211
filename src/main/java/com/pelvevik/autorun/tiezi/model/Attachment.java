/*
 * Plain holder for an attachment's name, time and type strings, with no behaviour.
 */
package com.pelvevik.autorun.tiezi.model;

public class Attachment {
    public String name;
    public String time;
    public String type;
}
