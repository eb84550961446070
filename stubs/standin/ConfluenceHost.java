// Stand-in for the Confluence host: loads the plug-in through its descriptor, gives it the host's services from a
// host file (see stubs/confluence.properties) and serves its servlet and REST resource with Jetty and Jersey.
package standin;

import com.atlassian.confluence.macro.browser.MacroIconManager;
import com.atlassian.confluence.macro.browser.beans.MacroFormDetails;
import com.atlassian.confluence.macro.browser.beans.MacroIcon;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.macro.browser.beans.MacroTitle;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.zenrinex.atlassian.confluence.rest.CustomToolbarRestResource;
import com.zenrinex.atlassian.confluence.servlet.AdminConfigurationServlet;
import com.zenrinex.atlassian.confluence.servlet.CustomToolbarConfig;

import io.atlassian.fugue.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;

public class ConfluenceHost {
    private static final String MACRO = "macro.";

    private record Macro(String getMacroName, MacroTitle getTitle, MacroIcon getIcon, boolean isHidden,
                         MacroFormDetails getFormDetails) implements MacroMetadata {
    }

    private record Icon(String getLocation, boolean isRelative) implements MacroIcon {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/confluence.properties").join();
    }

    public static Server start(String hostFile) throws Exception {
        Properties host = load(new FileInputStream(hostFile));
        String baseUrl = host.getProperty("base-url");
        String admin = host.getProperty("admin");

        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(resource("atlassian-plugin.xml")).getDocumentElement();
        Element i18nResource = (Element) descriptor.getElementsByTagName("resource").item(0);
        Properties pluginTexts = load(resource(i18nResource.getAttribute("location").replace('.', '/') + ".properties"));
        I18nResolver i18n = key -> host.getProperty(key, pluginTexts.getProperty(key, key));

        Map<String, MacroMetadata> macros = new TreeMap<>();
        for (String property : host.stringPropertyNames()) {
            if (property.startsWith(MACRO)) {
                String name = property.substring(MACRO.length());
                String[] fields = host.getProperty(property).split("\\|", -1);
                MacroIcon icon = fields[1].isEmpty() ? null : new Icon(fields[1], fields[1].startsWith("/"));
                boolean required = Boolean.parseBoolean(fields[3]);
                macros.put(name, new Macro(name, () -> fields[0], icon, Boolean.parseBoolean(fields[2]), () -> required));
            }
        }

        File settingsFile = new File(host.getProperty("plugin-settings"));
        Properties stored = settingsFile.exists() ? load(new FileInputStream(settingsFile)) : new Properties();
        PluginSettings settings = new PluginSettings() {
            public Object get(String key) {
                return stored.getProperty(key);
            }

            public void put(String key, Object value) {
                // Only String values can be stored here, because other types fail the cast,
                // whereas SAL plugin settings also store lists and maps of strings.
                stored.setProperty(key, (String) value);
                try (OutputStream out = new FileOutputStream(settingsFile)) {
                    stored.store(out, null);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        PluginSettingsFactory settingsFactory = () -> settings;
        // No licence is ever reported, unlike the licence manager of Confluence, which returns the
        // installed licence when there is one.
        PluginLicenseManager licenseManager = Option::none;

        UserManager userManager = new UserManager() {
            public String getRemoteUsername(HttpServletRequest request) {
                // The user is taken from the os_username request parameter, unlike Confluence,
                // whose user manager reports the user authenticated on the request.
                return request.getParameter("os_username");
            }

            public boolean isSystemAdmin(String username) {
                // Only the one name under the admin key of the host file counts as system
                // administrator, unlike Confluence, which checks the user's permissions.
                return admin.equals(username);
            }
        };
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        TemplateRenderer renderer = (template, context, writer) ->
                velocity.getTemplate(template).merge(new VelocityContext(context), writer);

        CustomToolbarRestResource restResource = new CustomToolbarRestResource(
                () -> new LinkedHashSet<>(macros.values()), new MacroIconManager() {
                }, i18n, settingsFactory, macros::get, licenseManager, () -> () -> baseUrl, userManager,
                new CustomToolbarConfig(settingsFactory));
        AdminConfigurationServlet servlet = new AdminConfigurationServlet(userManager,
                destination -> URI.create(baseUrl + "/login.action?os_destination="
                        + URLEncoder.encode(destination.toString(), StandardCharsets.UTF_8)),
                renderer, licenseManager, i18n);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet),
                "/plugins/servlet" + descriptor.getElementsByTagName("url-pattern").item(0).getTextContent());
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(restResource))),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        Server server = new Server(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static InputStream resource(String name) {
        return ConfluenceHost.class.getClassLoader().getResourceAsStream(name);
    }

    private static Properties load(InputStream in) throws IOException {
        Properties properties = new Properties();
        try (in) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }
}
