// The stand-in Jira, not Jira itself: it does Jira's part for this plugin and no more. It makes Jira home,
// gives in-memory ActiveObjects, the plugin's texts and views, a logged-in administrator, no licence, an event
// publisher and a plugin event manager, creates the plugin's classes with them as Jira would, and serves the
// servlet on localhost.
package jira;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import it.torsavia.dto.RepoServiceImpl;
import it.torsavia.listener.GitRunnerListener;
import it.torsavia.servlet.ReposServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.java.ao.Entity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;

public class JiraStandIn {
    public final ApplicationUser administrator = new ApplicationUser() {};
    // the logged-in user: the administrator, unless a test logs in another
    public volatile ApplicationUser loggedInUser = administrator;
    // there is no licence: only a test's own call hands one in
    public volatile Option<PluginLicense> license = Option.none();
    // Jira's own events: the plugin registers with it, but nothing here publishes any, so it keeps no listener
    public final EventPublisher eventPublisher = new EventPublisher() {
        @Override
        public void register(Object listener) {
        }

        @Override
        public void unregister(Object listener) {
        }
    };
    private final Set<Object> pluginListeners = ConcurrentHashMap.newKeySet();
    public final PluginEventManager pluginEventManager = new PluginEventManager() {
        @Override
        public void broadcast(Object event) {
            for (Object listener : pluginListeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(PluginEventListener.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        @Override
        public void register(Object listener) {
            pluginListeners.add(listener);
        }

        @Override
        public void unregister(Object listener) {
            pluginListeners.remove(listener);
        }
    };
    // this plugin, with the key of its atlassian-plugin.xml
    public Plugin plugin;
    public RepoServiceImpl repoService;
    public Server server;
    public String servletUrl;

    public static void main(String[] args) throws Exception {
        JiraStandIn jira = start(Paths.get(System.getProperty("jira.home", "target/jira-home")), Integer.getInteger("jira.port", 2990));
        System.out.println("GitRunner is served at " + jira.servletUrl);
        jira.server.join();
    }

    // starts the plugin in a Jira home, served on localhost at the port (0: any free one)
    public static JiraStandIn start(Path home, int port) throws Exception {
        JiraStandIn jira = new JiraStandIn();
        File homeFolder = home.toAbsolutePath().toFile();
        File exportFolder = new File(homeFolder, "export");
        Files.createDirectories(exportFolder.toPath());
        JiraHome jiraHome = new JiraHome() {
            @Override
            public String getHomePath() {
                return homeFolder.getPath();
            }

            @Override
            public File getExportDirectory() {
                return exportFolder;
            }
        };
        // hasPermission is true only for ADMINISTER and the administrator object, whatever groups
        // a user is in, unlike Jira, which grants global permissions through groups.
        ComponentAccessor.initialise(() -> jira.loggedInUser,
                (permission, user) -> permission == GlobalPermissionKey.ADMINISTER && user == jira.administrator);

        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(JiraStandIn.class.getResourceAsStream("/atlassian-plugin.xml"));
        XPath xpath = XPathFactory.newInstance().newXPath();
        String pluginKey = xpath.evaluate("/atlassian-plugin/@key", descriptor);
        jira.plugin = () -> pluginKey;
        Properties texts = new Properties();
        String i18nFile = "/" + xpath.evaluate("//resource[@type='i18n']/@location", descriptor).replace('.', '/') + ".properties";
        try (Reader reader = new InputStreamReader(JiraStandIn.class.getResourceAsStream(i18nFile), StandardCharsets.UTF_8)) {
            texts.load(reader);
        }
        I18nResolver i18n = key -> texts.getProperty(key, key);

        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        TemplateRenderer renderer = (template, context, writer) -> velocity.getTemplate(template, "UTF-8").merge(new VelocityContext(context), writer);

        jira.repoService = new RepoServiceImpl(new MemoryActiveObjects(), jiraHome, i18n);
        new GitRunnerListener(jira.eventPublisher, jira.pluginEventManager, jira.repoService).afterPropertiesSet();
        ReposServlet servlet = new ReposServlet(() -> jira.license, renderer, jira.repoService, i18n);

        jira.server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        String servletPath = "/plugins/servlet" + xpath.evaluate("//servlet/url-pattern", descriptor);
        context.addServlet(new ServletHolder(servlet), servletPath);
        context.addFilter(new FilterHolder(new LoggedInSession()), "/*", EnumSet.of(DispatcherType.REQUEST));
        jira.server.setHandler(context);
        jira.server.start();
        jira.servletUrl = "http://localhost:" + ((ServerConnector) jira.server.getConnectors()[0]).getLocalPort() + "/jira" + servletPath;
        return jira;
    }

    // Jira's login: a logged-in user's requests always have an HTTP session
    private static class LoggedInSession implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            ((HttpServletRequest) request).getSession();
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {
        }
    }

    // ActiveObjects kept in memory: an entity is a proxy of its interface working on its own values,
    // which save() stores under its id
    private static class MemoryActiveObjects implements ActiveObjects {
        private final Map<Class<?>, Map<Integer, Map<String, Object>>> tables = new ConcurrentHashMap<>();
        private final AtomicInteger lastId = new AtomicInteger();

        private Map<Integer, Map<String, Object>> table(Class<?> type) {
            return tables.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        }

        @Override
        public <T extends Entity> T create(Class<T> type) {
            // ids come from one counter across all entity types, so two tables never share an id,
            // while ActiveObjects numbers each table's rows on its own.
            int id = lastId.incrementAndGet();
            table(type).put(id, new HashMap<>());
            return entity(type, id, new HashMap<>());
        }

        @Override
        public <T extends Entity> T get(Class<T> type, int id) {
            Map<String, Object> row = table(type).get(id);
            return row == null ? null : entity(type, id, new HashMap<>(row));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Entity> T[] find(Class<T> type) {
            // rows come back sorted by id here, an order that ActiveObjects' find without a query
            // does not promise.
            return table(type).keySet().stream().sorted().map(id -> get(type, id)).toArray(n -> (T[]) Array.newInstance(type, n));
        }

        @Override
        public void delete(Entity... entities) {
            for (Entity entity : entities) {
                tables.forEach((type, table) -> {
                    if (type.isInstance(entity)) {
                        table.remove(entity.getID());
                    }
                });
            }
        }

        private <T extends Entity> T entity(Class<T> type, int id, Map<String, Object> values) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                String name = method.getName();
                switch (name) {
                case "getID":
                case "hashCode":
                    return id;
                case "equals":
                    return type.isInstance(args[0]) && ((Entity) args[0]).getID() == id;
                case "toString":
                    return type.getSimpleName() + " " + id;
                case "save":
                    table(type).put(id, new HashMap<>(values));
                    return null;
                default:
                    if (name.startsWith("set")) {
                        values.put(name.substring(3), args[0]);
                        return null;
                    }
                    return values.get(name.substring(3));
                }
            }));
        }
    }
}
