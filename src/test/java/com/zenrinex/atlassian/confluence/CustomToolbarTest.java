/*
 * Integration tests that start the plug-in in a local Jetty host for each test, call its REST
 * resource and admin servlet over HTTP, and check the macro list of the toolbar. Before each test
 * a host file is written that carries a free port and a settings path inside the temporary folder,
 * and after each test the server is stopped. The helpers send bodiless requests, require status
 * 200 from REST calls and collect one JSON field from every macro in a list reply. Requests act as
 * the user named in the os_username parameter: admin is accepted, while other names or no name get
 * 401 from the endpoints that change the toolbar.
 */
package com.zenrinex.atlassian.confluence;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenrinex.atlassian.confluence.servlet.CustomToolbarConfig;
import com.zenrinex.atlassian.confluence.servlet.MacroInformation;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ConfluenceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CustomToolbarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One client is shared by all requests of a test.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private String baseUrl;
    private String hostFile;
    private Server host;

    @Before
    public void startHost() throws Exception {
        // Port 0 asks the system for any free port. The socket is closed when the try ends, so the
        // host can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        Properties properties = new Properties();
        // The base host file is copied with base-url and plugin-settings overridden, so each test
        // gets its own port and starts with no stored toolbar.
        try (Reader in = new FileReader("stubs/confluence.properties")) {
            properties.load(in);
        }
        properties.setProperty("base-url", baseUrl);
        // The file is not created here; the host reads a missing settings file as empty settings.
        properties.setProperty("plugin-settings", new File(folder.getRoot(), "plugin-settings.properties").getPath());
        // The path is kept so that tests can restart the host from the same file.
        hostFile = folder.newFile().getPath();
        try (Writer out = new FileWriter(hostFile)) {
            properties.store(out, null);
        }
        host = ConfluenceHost.start(hostFile);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /**
     * No request carries a body, so POST and DELETE parameters travel in the query string.
     */
    private HttpResponse<String> send(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private String rest(String method, String path) throws Exception {
        // A non-200 status fails the test at this call, so a rejected change never passes
        // silently.
        HttpResponse<String> response = send(method, "/rest/custom-toolbar/1.0/" + path);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private List<String> field(String macrosPath, String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (JsonElement macro : JsonParser.parseString(rest("GET", macrosPath)).getAsJsonArray()) {
            // Every array element must be an object that has the named field, or getAsJsonObject
            // or get fails.
            values.add(macro.getAsJsonObject().get(name).getAsString());
        }
        return values;
    }

    private List<String> favorites() throws Exception {
        return field("favorite-macros", "identifiername");
    }

    @Test
    public void checkLicenseAnswersFalseWithoutLicence() throws Exception {
        // The host reports no licence, so the resource answers the text false.
        assertEquals("false", rest("GET", "checkLicense"));
    }

    @Test
    public void availableMacrosLeaveOutHiddenAndFillTitleIconAndForm() throws Exception {
        assertEquals(List.of("chart", "code", "status"), field("available-macros", "identifiername"));
        assertEquals(List.of("Chart", "Code Block", "Status"), field("available-macros", "title"));
        // Three icon cases: an absolute location is kept as it is, a relative one gets the base
        // URL in front, and a macro without an icon points at the placeholder address that carries
        // its name.
        assertEquals(List.of("https://icons.example.org/chart.png", baseUrl + "/download/resources/code.png",
                baseUrl + "/plugins/servlet/confluence/placeholder/macro-icon?name=status"),
                field("available-macros", "iconpath"));
        assertEquals(List.of("true", "false", "false"), field("available-macros", "showmacrobrowser"));
    }

    @Test
    public void favoriteMacrosKeepSavedOrderRefreshTitlesAndDropHiddenOrVanished() throws Exception {
        // The host reads the settings file only at start, so it is stopped before the file is
        // written and started again afterwards.
        host.stop();
        Properties settings = new Properties();
        // Titles are stored as Old so the test can check that they are refreshed from current
        // metadata; gone and secret must both disappear.
        settings.setProperty("com.zenrinex.custom-toolbar.configured-macros", "[{\"identifierName\":\"status\",\"title\":\"Old\"},"
                + "{\"identifierName\":\"gone\"},{\"identifierName\":\"secret\"},{\"identifierName\":\"code\",\"title\":\"Old\"}]");
        try (Writer out = new FileWriter(new File(folder.getRoot(), "plugin-settings.properties"))) {
            settings.store(out, null);
        }
        host = ConfluenceHost.start(hostFile);
        assertEquals(List.of("status", "code"), favorites());
        assertEquals(List.of("Status", "Code Block"), field("favorite-macros", "title"));
    }

    @Test
    public void addMacroAppendsKnownMacroOnce() throws Exception {
        rest("POST", "add-macro?title=code&os_username=admin");
        // Trace: code is added, then chart is appended, the second code adds no duplicate, and the
        // unknown nope is ignored but still answers 200.
        rest("POST", "add-macro?title=chart&os_username=admin");
        rest("POST", "add-macro?title=code&os_username=admin");
        rest("POST", "add-macro?title=nope&os_username=admin");
        // A non-admin user is refused and nothing is added.
        assertEquals(401, send("POST", "/rest/custom-toolbar/1.0/add-macro?title=status&os_username=someone").statusCode());
        assertEquals(List.of("code", "chart"), favorites());
    }

    @Test
    public void setMacroConfigurationReplacesToolbarSkippingUnknown() throws Exception {
        rest("POST", "add-macro?title=code&os_username=admin");
        // The whole list is replaced, so code drops out, nope is skipped and the given order is
        // kept.
        rest("POST", "set-macro-configuration?macros=status,nope,chart&os_username=admin");
        // A request with no user at all is also refused.
        assertEquals(401, send("POST", "/rest/custom-toolbar/1.0/set-macro-configuration?macros=code").statusCode());
        assertEquals(List.of("status", "chart"), favorites());
    }

    @Test
    public void deleteMacroTakesMacroOff() throws Exception {
        rest("POST", "set-macro-configuration?macros=code,chart,status&os_username=admin");
        rest("DELETE", "delete-macro?title=chart&os_username=admin");
        assertEquals(401, send("DELETE", "/rest/custom-toolbar/1.0/delete-macro?title=code&os_username=someone").statusCode());
        assertEquals(List.of("code", "status"), favorites());
    }

    @Test
    public void toolbarIsReadBackAfterRestart() throws Exception {
        rest("POST", "set-macro-configuration?macros=status,code&os_username=admin");
        // The restart proves that the toolbar is read back from the settings file and not only
        // held in memory.
        host.stop();
        host = ConfluenceHost.start(hostFile);
        assertEquals(List.of("status", "code"), favorites());

        // A list of MacroInformation stored directly, instead of a JSON string, must be returned
        // unchanged.
        List<MacroInformation> oldStructure = List.of(new MacroInformation("code", "Code Block", "", false));
        // These settings answer the same list for every key and ignore writes.
        PluginSettings settings = new PluginSettings() {
            public Object get(String key) {
                return oldStructure;
            }

            public void put(String key, Object value) {
            }
        };
        assertEquals(oldStructure, new CustomToolbarConfig(() -> settings).getConfiguredMacros());
    }

    @Test
    public void adminPageRedirectsOthersToLoginAndShowsLicenceMessageToAdmin() throws Exception {
        // Both an anonymous request and a non-admin one are redirected to the login page, with the
        // full page address, query included, URL-encoded as os_destination.
        for (String query : List.of("?x=1", "?os_username=someone")) {
            String page = baseUrl + "/plugins/servlet/custom-toolbar/admin" + query;
            HttpResponse<String> response = send("GET", "/plugins/servlet/custom-toolbar/admin" + query);
            assertEquals(302, response.statusCode());
            assertEquals(baseUrl + "/login.action?os_destination=" + URLEncoder.encode(page, StandardCharsets.UTF_8),
                    response.headers().firstValue("Location").orElse(null));
        }
        HttpResponse<String> response = send("GET", "/plugins/servlet/custom-toolbar/admin?os_username=admin");
        assertEquals(200, response.statusCode());
        // The admin sees the page, and because no licence is installed it shows the licence
        // message.
        assertTrue(response.body().contains("No licence is installed for this plug-in."));
    }
}
