package se.ixreto.models;

/**
 * A connector of a Mule application, as listed by the API.
 */
public class MuleConnector {
    public Object Name;
    public Object Protocol;
    public Object Started;
    public Object Disposed;
}
