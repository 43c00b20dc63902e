/*
 * Holds a track's name, id and length as strings, like segments but without time or speed; values
 * are stored unchanged.
 */
package com.valratix.stravatogpx;

public class subjects
{
    /**
     * Fields stay null until set.
     */
    String SubjectName,Trackid,TrackLength;

    public String getName() {
        return SubjectName;
    }

    public void setName(String name) {
        SubjectName = name;
    }

    public String getId() {
        return Trackid;
    }

    public String getLength() {
        return TrackLength;
    }

    public void setId(String id) {
        Trackid = id;
    }

    public void setLength(String length) {
        TrackLength = length;
    }
}
