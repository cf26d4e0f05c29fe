package se.ixreto.models;

/**
 * A flow of a Mule application and its statistics, as listed by the API.
 */
public class MuleFlow {
    public Object Name;
    public Object Type;
    public Object FatalErrors;
    public Object AverageProcessingTime;
    public Object ProcessedEvents;
    public Object ExecutionErrors;
    public Object SyncEventsReceived;
    public Object MinProcessingTime;
    public Object MaxProcessingTime;
    public Object AsyncEventsReceived;
    public Object TotalProcessingTime;
    public Object TotalEventsReceived;
}
