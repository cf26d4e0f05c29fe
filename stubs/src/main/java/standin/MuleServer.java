// Stand-in for the Mule 3 server (its deployer, JMX agent and Jersey module), which needs Java 8
// and can't run here: it plays the host's part for ServiceApi and no more. See README.
package standin;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Deploys each app folder under {@code <mule.home>/apps}: registers the MBeans of its
 * {@code mule-config.xml} in the platform MBean server and writes its anchor file. Then serves
 * each jersey component at its flow's HTTP inbound address, and undeploys an app whose anchor
 * file is removed.
 */
public class MuleServer {
    private static final MBeanServer MBEAN_SERVER = ManagementFactory.getPlatformMBeanServer();
    private static final Map<String, File> ANCHORS = new ConcurrentHashMap<String, File>();

    public static void main(String[] args) throws Exception {
        final File home = new File(System.getProperty("mule.home", System.getProperty("user.dir"))).getAbsoluteFile();
        System.setProperty("mule.home", home.getPath());
        final File[] appDirs = new File(home, "apps").listFiles(File::isDirectory);
        final Map<Element, Flow> resources = new LinkedHashMap<Element, Flow>();
        for (File appDir : appDirs == null ? new File[0] : appDirs) {
            resources.putAll(deploy(appDir));
        }
        // The MBeans are all registered before a resource class is loaded.
        for (Map.Entry<Element, Flow> resource : resources.entrySet()) {
            serve(resource.getKey(), resource.getValue());
        }
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(MuleServer::undeployRemoved, 200, 200, TimeUnit.MILLISECONDS);
    }

    /** Registers an app's MBeans and writes its anchor; returns its jersey components with their flows. */
    private static Map<Element, Flow> deploy(File appDir) throws Exception {
        final String app = appDir.getName();
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Only mule-config.xml is parsed here, even when mule-deploy.properties names other config
        // resources, which Mule's deployer would load instead.
        final Element mule = factory.newDocumentBuilder().parse(new File(appDir, "mule-config.xml")).getDocumentElement();
        final Map<Element, Flow> resources = new LinkedHashMap<Element, Flow>();
        register(app, "name=MuleContext", new MuleContext(), MuleContextMBean.class);
        for (Element flow : elements(mule, "flow")) {
            final Flow flowBean = new Flow(flow.getAttribute("name"));
            register(app, "type=Flow,name=" + ObjectName.quote(flowBean.getName()), flowBean, FlowMBean.class);
            for (Element component : elements(flow, "component")) {
                if ("resources".equals(component.getParentNode().getLocalName())) {
                    resources.put(component, flowBean);
                }
            }
        }
        for (Element element : elements(mule, "*")) {
            final String kind = element.getLocalName();
            if (kind.equals("inbound-endpoint") || kind.equals("outbound-endpoint")) {
                final Endpoint bean = new Endpoint(element);
                register(app, "type=Endpoint,name=" + ObjectName.quote(bean.getName()), bean, EndpointMBean.class);
            } else if (kind.equals("connector")) {
                final Connector bean = new Connector(element.getAttribute("name"), element.getPrefix());
                register(app, "type=Connector,name=" + ObjectName.quote(bean.getName()), bean, ConnectorMBean.class);
            }
        }
        final File anchor = new File(appDir.getParentFile(), app + "-anchor.txt");
        Files.write(anchor.toPath(), ("Delete this file to undeploy " + app + "\n").getBytes("UTF-8"));
        ANCHORS.put(app, anchor);
        return resources;
    }

    /** Serves a jersey component's class at its flow's HTTP inbound address, a request an event of the flow. */
    private static void serve(Element component, Flow flow) throws Exception {
        URI address = null;
        for (Element endpoint : elements((Element) component.getParentNode().getParentNode(), "inbound-endpoint")) {
            if ("http".equals(endpoint.getPrefix())) {
                address = URI.create(endpoint.getAttribute("address"));
            }
        }
        final DefaultResourceConfig config = new DefaultResourceConfig(Class.forName(component.getAttribute("class")));
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        final HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, config);
        final HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath().isEmpty() ? "/" : address.getPath(), exchange -> {
            final long start = System.currentTimeMillis();
            try {
                jersey.handle(exchange);
            } finally {
                flow.event(System.currentTimeMillis() - start);
            }
        });
        server.start();
    }

    /** As Mule does, an app whose anchor file is gone is undeployed: its MBeans are unregistered. */
    private static void undeployRemoved() {
        // Only the MBeans go: the HTTP server that serve started for the app keeps answering,
        // whereas Mule stops and disposes an undeployed app.
        for (Map.Entry<String, File> anchor : ANCHORS.entrySet()) {
            if (!anchor.getValue().exists()) {
                try {
                    for (ObjectName name : MBEAN_SERVER.queryNames(new ObjectName("Mule." + anchor.getKey() + ":*"), null)) {
                        MBEAN_SERVER.unregisterMBean(name);
                    }
                    ANCHORS.remove(anchor.getKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static <T> void register(String app, String properties, T bean, Class<T> type) throws Exception {
        MBEAN_SERVER.registerMBean(new StandardMBean(bean, type), new ObjectName("Mule." + app + ":" + properties));
    }

    private static List<Element> elements(Element parent, String localName) {
        final NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        final List<Element> result = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public interface MuleContextMBean {
        Date getStartTime();
        boolean isInitialised();
        boolean isStopped();
        void start();
        void stop();
    }

    public static class MuleContext implements MuleContextMBean {
        private volatile Date startTime = new Date();
        private volatile boolean stopped;

        public Date getStartTime() { return startTime; }
        /**
         * isInitialised is always true in this stub, and start and stop only set the fields the
         * getters report; Mule's context reports its real lifecycle state and its stop also stops
         * the app's flows and connectors.
         */
        public boolean isInitialised() { return true; }
        public boolean isStopped() { return stopped; }
        public void start() { startTime = new Date(); stopped = false; }
        public void stop() { stopped = true; }
    }

    public interface FlowMBean {
        String getName();
        String getType();
        long getFatalErrors();
        long getAverageProcessingTime();
        long getProcessedEvents();
        long getExecutionErrors();
        long getSyncEventsReceived();
        long getMinProcessingTime();
        long getMaxProcessingTime();
        long getAsyncEventsReceived();
        long getTotalProcessingTime();
        long getTotalEventsReceived();
        void clearStatistics();
    }

    /** A flow's statistics: every event here is a synchronous HTTP request that was processed. */
    public static class Flow implements FlowMBean {
        private final String name;
        private long events;
        private long minTime;
        private long maxTime;
        private long totalTime;

        Flow(String name) { this.name = name; }

        synchronized void event(long millis) {
            minTime = events == 0 ? millis : Math.min(minTime, millis);
            maxTime = Math.max(maxTime, millis);
            totalTime += millis;
            events++;
        }

        public String getName() { return name; }
        public String getType() { return "Flow"; }
        /**
         * Fatal errors, execution errors and asynchronous events are fixed at zero in this stub,
         * and every recorded event counts as both a synchronous and a processed one, whereas
         * Mule's flow statistics count each of these separately.
         */
        public long getFatalErrors() { return 0; }
        public synchronized long getAverageProcessingTime() { return events == 0 ? 0 : totalTime / events; }
        public synchronized long getProcessedEvents() { return events; }
        public long getExecutionErrors() { return 0; }
        public synchronized long getSyncEventsReceived() { return events; }
        public synchronized long getMinProcessingTime() { return minTime; }
        public synchronized long getMaxProcessingTime() { return maxTime; }
        public long getAsyncEventsReceived() { return 0; }
        public synchronized long getTotalProcessingTime() { return totalTime; }
        public synchronized long getTotalEventsReceived() { return events; }
        public synchronized void clearStatistics() { events = minTime = maxTime = totalTime = 0; }
    }

    public interface EndpointMBean {
        String getName();
        String getAddress();
        String getComponentName();
        boolean isInbound();
        boolean isOutbound();
        boolean isConnected();
        String getMessageExchangePattern();
        void connect();
        void disconnect();
    }

    public static class Endpoint implements EndpointMBean {
        private final String name;
        private final String address;
        private final String componentName;
        private final boolean inbound;
        private final String exchangePattern;
        private volatile boolean connected = true;

        Endpoint(Element element) {
            address = attribute(element, "address");
            name = element.hasAttribute("name") ? element.getAttribute("name")
                    : "endpoint." + String.valueOf(address).replaceAll("[^A-Za-z0-9]+", ".").replaceAll("^\\.|\\.$", "");
            Node flow = element.getParentNode();
            while (flow instanceof Element && !"flow".equals(flow.getLocalName())) {
                flow = flow.getParentNode();
            }
            componentName = flow instanceof Element ? ((Element) flow).getAttribute("name") : null;
            inbound = "inbound-endpoint".equals(element.getLocalName());
            exchangePattern = attribute(element, "exchange-pattern");
        }

        public String getName() { return name; }
        public String getAddress() { return address; }
        public String getComponentName() { return componentName; }
        public boolean isInbound() { return inbound; }
        public boolean isOutbound() { return !inbound; }
        public boolean isConnected() { return connected; }
        public String getMessageExchangePattern() { return exchangePattern; }
        /**
         * connect and disconnect only flip the flag that isConnected reports; unlike in Mule, no
         * transport is connected or disconnected.
         */
        public void connect() { connected = true; }
        public void disconnect() { connected = false; }
    }

    public interface ConnectorMBean {
        String getName();
        String getProtocol();
        boolean isStarted();
        boolean isDisposed();
        void startConnector();
        void stopConnector();
    }

    public static class Connector implements ConnectorMBean {
        private final String name;
        private final String protocol;
        private volatile boolean started = true;

        Connector(String name, String protocol) {
            this.name = name;
            this.protocol = protocol;
        }

        public String getName() { return name; }
        public String getProtocol() { return protocol; }
        public boolean isStarted() { return started; }
        /**
         * isDisposed is always false, and startConnector and stopConnector only flip the started
         * flag; in Mule they start or stop the connector itself.
         */
        public boolean isDisposed() { return false; }
        public void startConnector() { started = true; }
        public void stopConnector() { started = false; }
    }
}
