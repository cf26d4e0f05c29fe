package se.ixreto.models;

/**
 * A deployed Mule application, as listed by the API.
 */
public class MuleApplication {
    public String Name;
    public Object StartTime;
    public Object Initialised;
    public Object Stopped;
}
