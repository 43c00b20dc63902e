/*
 * Holds one track's name, id, length, time and speed as strings through paired getters and
 * setters, storing each value unchanged without parsing or checks.
 */
package com.valratix.stravatogpx;

public class segments
{
    /**
     * Package-private fields start null, so each getter returns null until its matching setter
     * runs.
     */
    String SubjectName,Trackid,TrackLength, TrackTime, TrackSpeed;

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
    public void setTime(String time) { TrackTime = time; }

    public String getTime() { return TrackTime; }
    public void setSpeed(String speed) { TrackSpeed = speed; }

    public String getSpeed() { return TrackSpeed; }
}
