/*
 * Exposes a REST API under /im/api that reads and controls Mule applications through JMX MBeans in
 * the running JVM. One MBeanServer is chosen when the class loads and is shared by all requests.
 * Each endpoint builds object names in domains of the form "Mule.<application>", wraps them in
 * GroovyMBean to read attributes or invoke operations, and serialises the outcome with Jackson.
 * Per-item actions list candidates through getObjectNames and act on the first MBean whose Name
 * attribute equals the path parameter. Every exception is logged and answered with an empty 500,
 * and undeploy works on the filesystem instead of JMX.
 */
package se.ixreto;

import com.fasterxml.jackson.databind.ObjectMapper;

import groovy.util.GroovyMBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.module.launcher.AppBloodhound;
import org.mule.module.launcher.DefaultAppBloodhound;
import org.mule.module.launcher.descriptor.ApplicationDescriptor;

import se.ixreto.models.MuleApplication;
import se.ixreto.models.MuleConnector;
import se.ixreto.models.MuleEndpoint;
import se.ixreto.models.MuleFlow;

/**
 * Holds no instance fields, only static ones, so the JAX-RS runtime can create a fresh instance
 * per request without losing state.
 */
@Path("/im/api")
public class ServiceApi {
    /**
     * getMBeanServer reads this during static initialisation, so it must stay declared above
     * mbeanServer; static initialisers run in textual order, and placed below, it would still be
     * null when the server is chosen.
     */
    private static String CE_WRAPPER_MANAGER_ON = "Mule:name=WrapperManager";
    /**
     * getMuleWrapperManagerMBean uses this name when it is registered and falls back to the other
     * name otherwise.
     */
    private static String EE_WRAPPER_MANAGER_ON = "org.tanukisoftware.wrapper:type=WrapperManager";
    /**
     * Resolved once at class load. If the JVM has no MBeanServer this is null, and every JMX-based
     * endpoint then fails inside its try block and answers 500.
     */
    private static final MBeanServer mbeanServer = getMBeanServer();
    private static final Log LOGGER = LogFactory.getLog( ServiceApi.class );
    /**
     * A relative path, so it resolves against the process working directory, not against any Mule
     * home setting.
     */
    private static final String APPLICATION_DEPLOY_PATH = "apps/";

    /**
     * Lists the deployed Mule applications.
     * @return JSON formatted list of applications
     */
    @GET
    @Path("/applications")
    public Response applications() {

        // One try block covers the whole list, so a failure for any single application returns 500
        // with no partial result. Such a failure can be a descriptor fetch, an unreadable config
        // file or an unreachable MuleContext MBean.
        try {
            final AppBloodhound bh = new DefaultAppBloodhound();
            final ObjectMapper mapper = new ObjectMapper();
            final List<MuleApplication> muleApplications = new ArrayList<MuleApplication>();

            // Names come from MBean domains, not from the deploy directory, so only applications
            // registered with JMX are listed, in sorted order.
            for (String application : getApplicationNames()) {

                // Fetches the application's descriptor by name. The three loops that follow only
                // print its properties, config file contents and resource paths to standard
                // output, and they do not change the response.
                final ApplicationDescriptor desc = bh.fetch(application);
                final Map<String, String> map = desc.getAppProperties();
                for(String value : map.values()) {
                    System.out.println(value);
                }

                for (File file : desc.getConfigResourcesFile()) {
                    // try-with-resources closes both readers even when readLine throws, and the
                    // exception still reaches the outer catch.
                    try (FileReader fr = new FileReader(file);
                         BufferedReader br = new BufferedReader(fr)) {
                        String sCurrentLine;
                        while ((sCurrentLine = br.readLine()) != null) {
                            System.out.println(sCurrentLine);
                        }
                    }
                }
                for (String r : desc.getAbsoluteResourcePaths()) {
                    System.out.println(r);
                }

                // For application "orders" this addresses "Mule.orders:name=MuleContext", whose
                // StartTime, Initialised and Stopped attributes fill the model.
                GroovyMBean mBean = new GroovyMBean(mbeanServer, "Mule." + application + ":name=MuleContext");
                final MuleApplication muleApplication = new MuleApplication();
                muleApplication.Name = application;
                muleApplication.StartTime = mBean.getProperty("StartTime");
                muleApplication.Initialised = mBean.getProperty("Initialised");
                muleApplication.Stopped = mBean.getProperty("Stopped");

                muleApplications.add(muleApplication);
            }
            // When no Mule domain exists, the empty list serialises to "[]" with status 200.
            final String jsonString = mapper.writeValueAsString(muleApplications);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            // Only the log keeps the cause; the client gets an empty body with the status.
            LOGGER.error("Error listing applications", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }

    /**
     * Prints each pair as key = value and removes it through the iterator, so the caller's map is
     * empty afterwards. A map whose iterator does not support removal makes this throw
     * UnsupportedOperationException after printing the first pair.
     */
    public static void printMap(Map mp) {
        Iterator it = mp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            it.remove(); // avoids a ConcurrentModificationException
        }
    }

    /**
     * Starts an application.
     * @return JSON formatted result of the invocation
     */
    @POST
    @Path("/application/{applicationName}/start")
    public Response applicationStart(@PathParam("applicationName") String applicationName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            // The context MBean is addressed by name without first checking that the application
            // exists. Any failure to build or invoke it is caught below and answered with 500.
            GroovyMBean mBean = new GroovyMBean(mbeanServer, "Mule." + applicationName + ":name=MuleContext");
            // For a void JMX operation the invocation returns null, which Jackson writes as the
            // text null.
            Object result = mBean.invokeMethod("start", new Object[0]);
            final String jsonString = mapper.writeValueAsString(result);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error stop connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }

    /**
     * Stops an application.
     * @return JSON formatted result of the invocation
     */
    @POST
    @Path("/application/{applicationName}/stop")
    public Response applicationStop(@PathParam("applicationName") String applicationName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();

            GroovyMBean mBean = new GroovyMBean(mbeanServer, "Mule." + applicationName + ":name=MuleContext");
            // Addressing and serialisation match applicationStart; only the operation name
            // differs.
            Object result = mBean.invokeMethod("stop", new Object[0]);
            final String jsonString = mapper.writeValueAsString(result);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error stop connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }


    /**
     * List flows
     * @return JSON formatted list of flows
     */
    @GET
    @Path("/application/{applicationName}/flows")
    public Response flows(@PathParam("applicationName") String applicationName) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final List<MuleFlow> muleFlows = new ArrayList<MuleFlow>();

            // Each MBean in the application's domain with key type=Flow becomes one MuleFlow, in
            // the order queryNames returns them.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Flow")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                final MuleFlow muleFlow = new MuleFlow();
                muleFlow.Name = mBean.getProperty("Name");
                muleFlow.Type = mBean.getProperty("Type");
                muleFlow.FatalErrors= mBean.getProperty("FatalErrors");
                muleFlow.AverageProcessingTime= mBean.getProperty("AverageProcessingTime");
                muleFlow.ProcessedEvents= mBean.getProperty("ProcessedEvents");
                muleFlow.ExecutionErrors= mBean.getProperty("ExecutionErrors");
                muleFlow.SyncEventsReceived= mBean.getProperty("SyncEventsReceived");
                muleFlow.MinProcessingTime= mBean.getProperty("MinProcessingTime");
                muleFlow.MaxProcessingTime= mBean.getProperty("MaxProcessingTime");
                muleFlow.AsyncEventsReceived= mBean.getProperty("AsyncEventsReceived");
                muleFlow.TotalProcessingTime= mBean.getProperty("TotalProcessingTime");
                muleFlow.TotalEventsReceived= mBean.getProperty("TotalEventsReceived");
                muleFlows.add(muleFlow);
            }

            final String jsonString = mapper.writeValueAsString(muleFlows);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error listing flows", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Clears the statistics of a flow.
     * @return JSON formatted result of the invocation
     */
    @POST
    @Path("/application/{applicationName}/flow/{flowName}/clearStatistics")
    public Response flowClearStatistics(@PathParam("applicationName") String applicationName, @PathParam("flowName") String flowName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            Object result = null;

            // Scans the flow MBeans and stops at the first whose Name equals flowName. The
            // comparison is case-sensitive.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Flow")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                if(flowName.equals(mBean.getProperty("Name"))) {
                    result = mBean.invokeMethod("clearStatistics", new Object[0]);
                    break;
                }
            }

            // If no flow matched, result stays null and the body is the text null with status 200,
            // the same as a void operation on a matched flow.
            final String jsonString = mapper.writeValueAsString(result);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error list endpoints", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }


    /**
     * List endpoints
     * @return JSON formatted list of endpoints
     */
    @GET
    @Path("/application/{applicationName}/endpoints")
    public Response endpoints(@PathParam("applicationName") String applicationName) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final List<MuleEndpoint> muleEndpoints = new ArrayList<MuleEndpoint>();

            // The pattern constrains only the domain and the type key, so endpoints from every
            // flow of the application are returned together.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Endpoint")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                final MuleEndpoint muleEndpoint = new MuleEndpoint();
                muleEndpoint.Name = mBean.getProperty("Name");
                muleEndpoint.Address = mBean.getProperty("Address");
                muleEndpoint.ComponentName = mBean.getProperty("ComponentName");
                muleEndpoint.Inbound = mBean.getProperty("Inbound");
                muleEndpoint.Outbound = mBean.getProperty("Outbound");
                muleEndpoint.Connected = mBean.getProperty("Connected");
                muleEndpoint.MessageExchangePattern = mBean.getProperty("MessageExchangePattern");
                muleEndpoints.add(muleEndpoint);
            }

            final String jsonString = mapper.writeValueAsString(muleEndpoints);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error list endpoints", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }


    /**
     * Connects an endpoint.
     * @return JSON formatted empty list
     */
    @POST
    @Path("/application/{applicationName}/endpoint/{endpointName}/connect")
    public Response endpointConnect(@PathParam("applicationName") String applicationName, @PathParam("endpointName") String endpointName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            final List<MuleEndpoint> muleEndpoints = new ArrayList<MuleEndpoint>();

            // The return value of connect is discarded and muleEndpoints is never filled here, so
            // the body is always [] whether or not a matching endpoint was found.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Endpoint")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                if(endpointName.equals(mBean.getProperty("Name"))) {
                    mBean.invokeMethod("connect", new Object[0]);
                    break;
                }
            }

            final String jsonString = mapper.writeValueAsString(muleEndpoints);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error connect endpoint", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }

    /**
     * Disconnects an endpoint.
     * @return JSON formatted result of the invocation
     */
    @POST
    @Path("/application/{applicationName}/endpoint/{endpointName}/disconnect")
    public Response endpointDisconnect(@PathParam("applicationName") String applicationName, @PathParam("endpointName") String endpointName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            Object result = null;

            // Same first-match-by-Name lookup as endpointConnect, but the result of disconnect is
            // returned, or null when nothing matched.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Endpoint")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                if(endpointName.equals(mBean.getProperty("Name"))) {
                    result = mBean.invokeMethod("disconnect", new Object[0]);
                    break;
                }
            }

            final String jsonString = mapper.writeValueAsString(result);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error disconnect endpoint", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }


    /**
     * List connectors.
     * @return JSON formatted list of connectors
     */
    @GET
    @Path("/application/{applicationName}/connectors")
    public Response connectors(@PathParam("applicationName") String applicationName) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final List<MuleConnector> muleConnectors = new ArrayList<MuleConnector>();

            // Started and Disposed are read straight from each connector MBean, so the model
            // reflects JMX state at the moment of the request.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Connector")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                final MuleConnector muleConnector = new MuleConnector();
                muleConnector.Name = mBean.getProperty("Name");
                muleConnector.Protocol = mBean.getProperty("Protocol");
                muleConnector.Started = mBean.getProperty("Started");
                muleConnector.Disposed = mBean.getProperty("Disposed");
                muleConnectors.add(muleConnector);
            }

            final String jsonString = mapper.writeValueAsString(muleConnectors);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error list connectors", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Stops a connector.
     * @return JSON formatted result of the invocation
     */
    @POST
    @Path("/application/{applicationName}/connector/{connectorName}/stop")
    public Response connectorStop(@PathParam("applicationName") String applicationName, @PathParam("connectorName") String connectorName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            Object result = null;

            // stopConnector is invoked on the first connector whose Name matches. When none
            // matches, result stays null and the body is the text null.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Connector")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                if(connectorName.equals(mBean.getProperty("Name"))) {
                    result = mBean.invokeMethod("stopConnector", new Object[0]);
                    break;
                }
            }

            final String jsonString = mapper.writeValueAsString(result);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error stop connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }

    /**
     * Starts a connector.
     * @return JSON formatted result of the invocation
     */
    @POST
    @Path("/application/{applicationName}/connector/{connectorName}/start")
    public Response connectorStart(@PathParam("applicationName") String applicationName, @PathParam("connectorName") String connectorName) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            Object result = null;

            // Mirrors connectorStop with the startConnector operation, including the null body
            // when no connector matches.
            for (ObjectName objectName :this.getObjectNames(applicationName, "Connector")) {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                if(connectorName.equals(mBean.getProperty("Name"))) {
                    result = mBean.invokeMethod("startConnector", new Object[0]);
                    break;
                }
            }

            final String jsonString = mapper.writeValueAsString(result);
            return Response.ok(jsonString
                    , MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Error start connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }

    /**
     * Undeploys an application by deleting its anchor file, which Mule 3 watches.
     * @param applicationName The base filename deployed
     * @return Response indicating success/failure
     */
    @DELETE
    @Path("/undeploy/{applicationName}")
    public Response unDeploy(@PathParam("applicationName")String applicationName) {

        // For applicationName "orders" this deletes "apps/orders-anchor.txt", resolved against the
        // working directory.
        final String SUFFIX = "-anchor.txt";
        String fileName = buildFileName(applicationName);
        fileName += SUFFIX;
        File file = new File( fileName );
        LOGGER.info( "fileName=" + fileName );
        try {
            // Files.delete throws NoSuchFileException when the anchor is absent, so undeploying an
            // application that is not deployed answers 500.
            Files.delete(file.toPath());
            return Response.status( Response.Status.OK ).build();
        }catch (Exception e) {
            LOGGER.error("Could not undeploy application=" + applicationName, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }


    /**
     * Builds a pattern such as "Mule.orders:type=Flow,*", where the trailing * lets matching names
     * carry further keys besides type. queryNames with a null query returns every registered name
     * that matches, or an empty set. An application name that makes the pattern invalid throws
     * MalformedObjectNameException, which each caller answers with 500.
     */
    private Collection<ObjectName> getObjectNames(String applicationName, String type) throws MalformedObjectNameException {
        final ObjectName mBeanPattern = new ObjectName("Mule." + applicationName + ":type=" + type + ",*");
        return mbeanServer.queryNames(mBeanPattern, null);
    }

    /**
     * Checks the second wrapper manager name first and uses it only when it is registered,
     * otherwise wrapping the first name. Any exception during the check or the wrapping makes it
     * return null.
     */
    private GroovyMBean getMuleWrapperManagerMBean() {
        try {
            if (!mbeanServer.isRegistered(new ObjectName(EE_WRAPPER_MANAGER_ON))) {
                return new GroovyMBean(mbeanServer, CE_WRAPPER_MANAGER_ON);
            }

            return new GroovyMBean(mbeanServer, EE_WRAPPER_MANAGER_ON);
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Collects the part after "Mule." from every domain on the shared server that passes
     * isMuleApplicationDomain.
     */
    private List<String> getApplicationNames()
    {
        final List<String> result = new ArrayList<String>();

        for (final String domain : mbeanServer.getDomains())
        {
            if (isMuleApplicationDomain(domain))
            {
                // strip the "Mule." prefix
                result.add(domain.substring(5));
            }
        }

        // Natural String order is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        Collections.sort(result);
        return result;
    }

    private boolean isMuleApplicationDomain(final String domain)
    {
        // matches() must cover the whole domain: "Mule.x" passes, while a bare "Mule." and "Mule"
        // without the dot do not, because .+ needs at least one character.
        return domain.matches("^Mule\\..+");
    }

    private String buildFileName(String fileName) {
        return APPLICATION_DEPLOY_PATH + fileName;
    }


    // Prefers the server that has a wrapper manager registered, else the first one found
    private static MBeanServer getMBeanServer() {
        // With a null agent id, findMBeanServer returns every MBeanServer registered with
        // MBeanServerFactory in this JVM.
        ArrayList<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
        for (Iterator<MBeanServer> it = mbeanServers.iterator(); it.hasNext();) {
            MBeanServer mbs = it.next();
            try {
                // A server that throws on isRegistered is skipped by the empty catch, and the
                // search moves on to the next one.
                if (mbs.isRegistered(new ObjectName(CE_WRAPPER_MANAGER_ON)) || mbs.isRegistered(new ObjectName(EE_WRAPPER_MANAGER_ON)))
                    return mbs;
            } catch (Exception e) { }
        }
        // An empty list yields null, which later makes every JMX-based endpoint answer 500.
        return mbeanServers.size() > 0 ? mbeanServers.get(0) : null;
    }

}
