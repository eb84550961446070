/*
 * Serves the plugin's admin configuration page. A GET from anyone who is not a logged-in system
 * administrator is redirected to the login page with the current address as the return target.
 * Otherwise the license state is turned into a validity flag and a localized message, which are
 * passed to a Velocity template rendered straight into the response. I/O and rendering failures
 * are logged and not rethrown.
 */
package com.zenrinex.atlassian.confluence.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminConfigurationServlet extends HttpServlet {
    private static final long serialVersionUID = -7326095069007218226L;

    private static final Logger log = LoggerFactory.getLogger(CustomToolbarConfig.class);

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final PluginLicenseManager pluginLicenseManager;
    private final I18nResolver i18nResolver;

    @Inject
    public AdminConfigurationServlet(@ComponentImport UserManager userManager,
                                     @ComponentImport LoginUriProvider loginUriProvider,
                                     @ComponentImport TemplateRenderer renderer,
                                     @ComponentImport PluginLicenseManager pluginLicenseManager,
                                     @ComponentImport I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.pluginLicenseManager = pluginLicenseManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String username = userManager.getRemoteUsername(request);

        if (username == null || !userManager.isSystemAdmin(username)) {
            try {
                redirectToLogin(request, response);
            } catch (IOException ioException) {
                log.error(ioException.getMessage());
            }

            return;
        }

        boolean isValidLicense = false;
        String licenseMessage = "";

        // Three outcomes: no license gives the generic license message; a license with an error
        // gives the error text followed by the error's enum name; a license without error gives an
        // empty message and the flag true.
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

            if (pluginLicense.getError().isDefined()) {
                isValidLicense = false;
                licenseMessage = i18nResolver.getText("custom-toolbar.configuration.license.error") + " " + ((LicenseError) pluginLicense.getError().get()).name();
            } else {
                isValidLicense = true;
                licenseMessage = "";
            }
        } else {
            isValidLicense = false;
            licenseMessage = i18nResolver.getText("custom-toolbar.configuration.license.message");
        }

        Map<String, Object> param = new HashMap<>();
        param.put("isValidLicense", isValidLicense);
        param.put("licenseMessage", licenseMessage);

        // This is set before render calls getWriter, so the writer encodes the page in UTF-8.
        response.setContentType("text/html;charset=utf-8");

        try {
            // The template sees exactly two values, isValidLicense and licenseMessage. A failure
            // here is only logged, so the client may get an empty or partial page.
            renderer.render("vm/adminConfiguration.vm", param, response.getWriter());
        } catch (IOException ioException) {
            log.error(ioException.getMessage());
        } catch (RenderingException renderingException) {
            log.error(renderingException.getMessage());
        }
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The login provider builds a login URI that carries the original address, and
        // toASCIIString percent-encodes any non-ASCII characters for the redirect header.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        // Rebuilds the full requested address: a request URL ending in /admin with query tab=2
        // becomes .../admin?tab=2, so the user comes back to the same page after logging in.
        // URI.create throws if the result is not a valid URI.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
