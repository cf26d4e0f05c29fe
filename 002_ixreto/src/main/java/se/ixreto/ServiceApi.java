/*
 * Exposes a Mule runtime's JMX MBeans as a JSON REST API under /im/api, for listing applications,
 * flows, endpoints and connectors and for starting, stopping, connecting or clearing them. Every
 * request reaches MBeans through the one static MBeanServer chosen at class load by
 * getMBeanServer(). Application-scoped lookups go through buildApplicationObjectName, which builds
 * names in the domain "Mule.<application>" and rejects input that would change or widen that
 * domain. Action endpoints find their target by scanning the MBeans of one type and comparing each
 * MBean's Name property. Undeploying deletes an anchor file on disk instead of calling JMX.
 */
package se.ixreto;

import com.fasterxml.jackson.databind.ObjectMapper;

import groovy.util.GroovyMBean;

import java.io.File;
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

import se.ixreto.models.MuleApplication;
import se.ixreto.models.MuleConnector;
import se.ixreto.models.MuleEndpoint;
import se.ixreto.models.MuleFlow;

/**
 * Each handler catches every exception, logs it and answers 500 with an empty body, so JMX lookup
 * or invocation failures, including an unregistered application name, never escape to the
 * container.
 */
@Path("/im/api")       
public class ServiceApi
{
    /**
     * Both wrapper manager names are probed by getMBeanServer and getMuleWrapperManagerMBean to
     * detect which server hosts Mule.
     */
    private static String CE_WRAPPER_MANAGER_ON = "Mule:name=WrapperManager";
    private static String EE_WRAPPER_MANAGER_ON = "org.tanukisoftware.wrapper:type=WrapperManager";
    /**
     * Static fields initialise in textual order, so the two name strings above are already set
     * when getMBeanServer() runs here; moving this line above them would make getMBeanServer see
     * null names. A null result here makes every later JMX call fail inside the handlers' try
     * blocks.
     */
    private static final MBeanServer mbeanServer = getMBeanServer();
    private static final Log LOGGER = LogFactory.getLog(ServiceApi.class);
    /**
     * Relative path, so it resolves against the JVM's current working directory.
     */
    private static final String APPLICATION_DEPLOY_PATH = "apps/";   
    
    @GET
    @Path("/applications")
    public Response applications() 
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            
            List<MuleApplication> muleApplications = new ArrayList<>();
            
            // Application names come from JMX domains, already stripped of the "Mule." prefix and
            // sorted, so the JSON array is in alphabetical order.
            for(String application : getApplicationNames())
            {
                // For an application "orders" this resolves the MBean
                // "Mule.orders:name=MuleContext"; the name is concatenated directly rather than
                // built through buildApplicationObjectName.
                GroovyMBean mBean = new GroovyMBean(mbeanServer, "Mule." + application + ":name=MuleContext");
                
                MuleApplication muleApplication = new MuleApplication(); 
                muleApplication.Name = application;
                // getProperty returns the raw attribute value as Object, so the JSON type of each
                // field follows whatever type the MuleContext MBean reports.
                muleApplication.StartTime = mBean.getProperty("StartTime");
                muleApplication.Initialised = mBean.getProperty("Initialised");
                muleApplication.Stopped = mBean.getProperty("Stopped");
                
                muleApplications.add(muleApplication);
            }
            
            // The body is serialized to a string up front, so a Jackson failure is caught below
            // and becomes a 500 instead of a partial response.
            return Response.ok(mapper.writeValueAsString(muleApplications), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error listing applications", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    /**
     * Prints each entry of the map and removes it from the map.
     * 
     * @param mp
     */
        
    public static void printMap(Map mp) {
        // Entries are removed through the iterator, which avoids a
        // ConcurrentModificationException; the caller's map is empty afterwards, and an
        // unmodifiable map throws UnsupportedOperationException on the first remove.
        Iterator it = mp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            it.remove();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/start")
    public Response applicationStart(@PathParam("applicationName") String applicationName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
    		// Resolves "Mule.<applicationName>:name=MuleContext" after validation, so an
    		// applicationName containing a colon or a wildcard is rejected before any JMX call.
    		GroovyMBean mBean = new GroovyMBean(mbeanServer, buildApplicationObjectName(applicationName, "name=MuleContext"));
    		
    		
    		// The operation takes no arguments; if it returns nothing, result is null and the body
    		// becomes the JSON literal null.
    		Object result = mBean.invokeMethod("start",  new Object[]{});
    		
    		return Response.ok(mapper.writeValueAsString(result), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error stop connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/stop")
    public Response applicationStop(@PathParam("applicationName") String applicationName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
    		GroovyMBean mBean = new GroovyMBean(mbeanServer, buildApplicationObjectName(applicationName, "name=MuleContext"));
    		
    		
    		Object result = mBean.invokeMethod("stop",  new Object[]{});
    		
    		return Response.ok(mapper.writeValueAsString(result), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error stop connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @GET
    @Path("/application/{applicationName}/flows")
    public Response flows(@PathParam("applicationName") String applicationName)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            
            List<MuleFlow> muleFlows = new ArrayList<>();
            
            // Matches every MBean in the application's domain with type=Flow, whatever other key
            // properties it has; no matches gives an empty array.
            for (ObjectName objectName : getObjectNames(applicationName, "Flow"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                MuleFlow muleFlow = new MuleFlow();
                muleFlow.Name = mBean.getProperty("Name");
                muleFlow.Type = mBean.getProperty("Type");
                muleFlow.FatalErrors = mBean.getProperty("FatalErrors");
                muleFlow.AverageProcessingTime = mBean.getProperty("AverageProcessingTime");
                muleFlow.ProcessedEvents = mBean.getProperty("ProcessedEvents");
                muleFlow.ExecutionErrors = mBean.getProperty("ExecutionErrors");
                muleFlow.SyncEventsReceived = mBean.getProperty("SyncEventsReceived");
                muleFlow.MinProcessingTime = mBean.getProperty("MinProcessingTime");
                muleFlow.MaxProcessingTime = mBean.getProperty("MaxProcessingTime");
                muleFlow.AsyncEventsReceived = mBean.getProperty("AsyncEventsReceived");
                muleFlow.TotalProcessingTime = mBean.getProperty("TotalProcessingTime");
                muleFlow.TotalEventsReceived = mBean.getProperty("TotalEventsReceived");
  
                muleFlows.add(muleFlow);
            }
            
            return Response.ok(mapper.writeValueAsString(muleFlows), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error listing flows", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/flow/{flowName}/clearStatistics")
    public Response flowClearStatistics(@PathParam("applicationName") String applicationName, @PathParam("flowName") String flowName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
            Object result = null;
            
            for (ObjectName objectName : getObjectNames(applicationName, "Flow"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                // The match uses the MBean's Name attribute, not its ObjectName, so every flow
                // MBean is read until the first one whose Name equals flowName; later duplicates
                // are never touched.
                if (flowName.equals(mBean.getProperty("Name"))) {
                	result = mBean.invokeMethod("clearStatistics",  new Object[]{});
                	break;
                }
            }
            
            // When no flow matches, result is still null and the response is 200 with body null,
            // the same as a successful call to a void operation.
            return Response.ok(mapper.writeValueAsString(result), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error list endpoints", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GET
    @Path("/application/{applicationName}/endpoints")
    public Response endpoints(@PathParam("applicationName") String applicationName)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            
            List<MuleEndpoint> muleEndpoints = new ArrayList<>();
            
            // Same lookup as flows, with type=Endpoint, so the set returned depends on what the
            // application has registered.
            for (ObjectName objectName : getObjectNames(applicationName, "Endpoint"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                MuleEndpoint muleEndpoint = new MuleEndpoint();
                muleEndpoint.Name = mBean.getProperty("Name");
                muleEndpoint.Address = mBean.getProperty("Address");
                muleEndpoint.ComponentName = mBean.getProperty("ComponentName");
                muleEndpoint.Inbound = mBean.getProperty("Inbound");
                muleEndpoint.Outbound = mBean.getProperty("Outbound");
                muleEndpoint.Connected = mBean.getProperty("Connected");
                muleEndpoint.MessageExchangePattern = mBean.getProperty("MessageExchangePattern");
              
                muleEndpoints.add(muleEndpoint);
            }
            
            return Response.ok(mapper.writeValueAsString(muleEndpoints), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error list endpoints", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/endpoint/{endpointName}/connect")
    public Response endpointConnect(@PathParam("applicationName") String applicationName, @PathParam("endpointName") String endpointName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
            // This list is never filled, so the response body is always the JSON of an empty list
            // whether or not an endpoint matched.
            List<MuleEndpoint> muleEndpoints = new ArrayList<>();
            
            for (ObjectName objectName : getObjectNames(applicationName, "Endpoint"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                // First endpoint whose Name attribute matches receives connect; the operation's
                // return value is not kept.
                if (endpointName.equals(mBean.getProperty("Name"))) {
                	mBean.invokeMethod("connect",  new Object[]{});
                	break;
                }
            }
            
    		return Response.ok(mapper.writeValueAsString(muleEndpoints), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error connect endpoint", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/endpoint/{endpointName}/disconnect")
    public Response endpointDisconnect(@PathParam("applicationName") String applicationName, @PathParam("endpointName") String endpointName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
            Object result = null;
            
            for (ObjectName objectName : getObjectNames(applicationName, "Endpoint"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                if (endpointName.equals(mBean.getProperty("Name"))) {
                	// The return value of disconnect is serialized as is; no match leaves it null.
                	result = mBean.invokeMethod("disconnect",  new Object[]{});
                	break;
                }
            }
            
            return Response.ok(mapper.writeValueAsString(result), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error disconnect endpoint", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @GET
    @Path("/application/{applicationName}/connectors")
    public Response connectors(@PathParam("applicationName") String applicationName)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            
            List<MuleConnector> muleConnectors = new ArrayList<>();
            
            // Connector MBeans are found by type=Connector in the application's domain, the same
            // pattern scheme as flows and endpoints.
            for (ObjectName objectName : getObjectNames(applicationName, "Connector"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                MuleConnector muleConnector = new MuleConnector();
                muleConnector.Name = mBean.getProperty("Name");
                muleConnector.Protocol = mBean.getProperty("Protocol");
                muleConnector.Started = mBean.getProperty("Started");
                muleConnector.Disposed = mBean.getProperty("Disposed");
                
                muleConnectors.add(muleConnector);
            }
            
            return Response.ok(mapper.writeValueAsString(muleConnectors), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error list connectors", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/connector/{connectorName}/stop")
    public Response connectorStop(@PathParam("applicationName") String applicationName, @PathParam("connectorName") String connectorName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
            Object result = null;
            
            for (ObjectName objectName : getObjectNames(applicationName, "Connector"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                if (connectorName.equals(mBean.getProperty("Name"))) {
                	// The operation invoked is stopConnector on the matched connector MBean; the
                	// loop stops at the first match.
                	result = mBean.invokeMethod("stopConnector",  new Object[]{});
                	break;
                }
            }
            
            return Response.ok(mapper.writeValueAsString(result), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error stop connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    @POST
    @Path("/application/{applicationName}/connector/{connectorName}/start")
    public Response connectorStart(@PathParam("applicationName") String applicationName, @PathParam("connectorName") String connectorName)
    {
        try
        {
        	ObjectMapper mapper = new ObjectMapper();
        	
            Object result = null;
            
            for (ObjectName objectName : getObjectNames(applicationName, "Connector"))
            {
                GroovyMBean mBean = new GroovyMBean(mbeanServer, objectName);
                
                if (connectorName.equals(mBean.getProperty("Name"))) {
                	// Mirrors connectorStop, invoking startConnector on the first connector whose
                	// Name matches.
                	result = mBean.invokeMethod("startConnector",  new Object[]{});
                	break;
                }
            }
            
            return Response.ok(mapper.writeValueAsString(result), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e)
        {
            LOGGER.error("Error start connector", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @DELETE
    @Path("/undeploy/{applicationName}")
    @SuppressWarnings({ "rawtypes" })
    public Response unDeploy(@PathParam("applicationName") String applicationName)
    {
        String suffix = "-anchor.txt";
        // For "orders" the two steps give "apps/orders-anchor.txt", relative to the working
        // directory.
        String fileName = buildFileName(applicationName);
        fileName += suffix;
        File f = new File(fileName);
        LOGGER.info("fileName=" + fileName);
        try
        {
            // Mule 3 undeploys the application once its anchor file is gone; a missing file throws.
            Files.delete(f.toPath());
            // Success only means the file was deleted; the undeploy itself happens afterwards,
            // outside this request.
            return Response.status(Response.Status.OK).build();
        } catch (Exception e)
        {
            LOGGER.error("Could not undeploy application=" + applicationName, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }

    private Collection<ObjectName> getObjectNames(String applicationName, String type) throws MalformedObjectNameException
    {
        // For application "orders" and type "Flow" the pattern is "Mule.orders:type=Flow,*", where
        // the trailing ",*" lets MBeans with extra key properties match too.
        ObjectName mBeanPattern = buildApplicationObjectName(applicationName, "type=" + type + ",*");
        // A null query applies no extra filter; the result is empty, not null, when nothing
        // matches.
        return mbeanServer.queryNames(mBeanPattern, null);
    }

    private ObjectName buildApplicationObjectName(String applicationName, String properties) throws MalformedObjectNameException
    {
        // Every application-scoped MBean lives in a JMX domain formed by prefixing the application
        // name with "Mule.".
        String domain = "Mule." + applicationName;
        ObjectName objectName = new ObjectName(domain + ":" + properties);
        // Rejects names that turn the domain into a pattern, such as one with "*" or "?", and
        // names with a colon: "a:b" parses to domain "Mule.a", which differs from "Mule.a:b" and
        // throws.
        if (objectName.isDomainPattern() || !domain.equals(objectName.getDomain()))
        {
            throw new MalformedObjectNameException("Invalid application name: " + applicationName);
        }
        return objectName;
    }
    
    /**
     * Prefers the EE wrapper manager when registered and otherwise builds a GroovyMBean on the CE
     * name; any failure, including a missing CE MBean, yields null, so callers must handle null.
     */
    private GroovyMBean getMuleWrapperManagerMBean() 
    {
    	try {
			if (! mbeanServer.isRegistered(new ObjectName(EE_WRAPPER_MANAGER_ON))) {
				 return new GroovyMBean(mbeanServer, CE_WRAPPER_MANAGER_ON);
			}
			
			return new GroovyMBean(mbeanServer, EE_WRAPPER_MANAGER_ON);
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    private List<String> getApplicationNames()
    {
        List<String> result = new ArrayList<>();
        
        // Every domain on the chosen server is scanned; only those starting "Mule." followed by at
        // least one character count as applications.
        for (String domain : mbeanServer.getDomains())
        {
            if (isMuleApplicationDomain(domain))
            {
                // Index 5 is the length of "Mule.", so "Mule.orders" becomes "orders".
                result.add(domain.substring(5));
            }
        }
        
        // Natural String ordering, so uppercase names sort before lowercase ones.
        Collections.sort(result);
        return result;
    }
    
    private boolean isMuleApplicationDomain(String domain)
    {
        // matches() tests the whole string, and ".+" requires at least one character, so the bare
        // domain "Mule." is excluded.
        return domain.matches("^Mule\\..+");
    }

    private String buildFileName(String fileName)
    {
        return APPLICATION_DEPLOY_PATH + fileName;
    }

    /**
     * Returns the first MBean server that has a wrapper manager registered,
     * otherwise the first MBean server found, or null if there is none.
     * 
     * @return
     */
    private static MBeanServer getMBeanServer()
    {
        // A null agent id returns every MBean server registered through MBeanServerFactory in this
        // JVM, in the factory's order.
        ArrayList<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
        
        for (MBeanServer mbs : mbeanServers )
        {
            try
            {
                // Within each server the CE name is checked before the EE name, but the first
                // server in list order holding either one wins.
                if (mbs.isRegistered(new ObjectName(CE_WRAPPER_MANAGER_ON)))
                {
                    return mbs;
                }
                else
                {
                	if (mbs.isRegistered(new ObjectName(EE_WRAPPER_MANAGER_ON)))
                    {
                        return mbs;
                    }
                }
            }
            catch (Exception e)
            {
            	// ignore
            }
        }
        // With no wrapper manager anywhere, the first server is used; with no servers at all the
        // field becomes null.
        return mbeanServers.size() > 0 ? mbeanServers.get(0) : null;
    }
}
