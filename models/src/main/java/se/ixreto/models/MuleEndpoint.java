package se.ixreto.models;

/**
 * An endpoint of a Mule application, as listed by the API.
 */
public class MuleEndpoint {
    public Object Name;
    public Object Address;
    public Object ComponentName;
    public Object Inbound;
    public Object Outbound;
    public Object Connected;
    public Object MessageExchangePattern;
}
