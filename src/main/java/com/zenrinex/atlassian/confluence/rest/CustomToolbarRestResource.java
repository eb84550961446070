/*
 * Exposes REST endpoints that report the license state, list the macros the editor toolbar can
 * offer, and read or change the list of macros chosen for it. Available macros are rebuilt on each
 * call from the macro browser's metadata into MacroInformation entries with a resolved title and
 * icon URL. They are kept in the availableMacros field, which the add and set endpoints refill by
 * calling getAvailableMacros first and then match request identifiers against. The chosen list
 * lives in CustomToolbarConfig and is persisted through its save method. Every endpoint that
 * touches these lists is synchronized on the resource, and the ones that save changes require a
 * system administrator.
 */
package com.zenrinex.atlassian.confluence.rest;

import com.atlassian.confluence.macro.browser.MacroBrowserManager;
import com.atlassian.confluence.macro.browser.MacroIconManager;
import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.macro.browser.beans.MacroIcon;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.zenrinex.atlassian.confluence.servlet.CustomToolbarConfig;
import com.zenrinex.atlassian.confluence.servlet.MacroInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
public class CustomToolbarRestResource {
    private final PluginSettingsFactory pluginSettingsFactory;
    private final MacroBrowserManager macroBrowser;
    private final MacroIconManager iconManager;
    private final I18nResolver i18n;
    private final MacroMetadataManager macroMetadataManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final SettingsManager settingsManager;
    private final UserManager userManager;

    private final CustomToolbarConfig customToolbarConfig;
    /**
     * Rebuilt from scratch by each getAvailableMacros call; addMacro and setMacroConfiguration
     * read it right after that call, and the synchronized methods keep another request from
     * clearing it while they read.
     */
    private List<MacroInformation> availableMacros = new ArrayList<>();

    public CustomToolbarRestResource(
            @ComponentImport MacroBrowserManager macroBrowser,
            @ComponentImport MacroIconManager iconManager,
            @ComponentImport I18nResolver i18n,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport MacroMetadataManager macroMetadataManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport SettingsManager settingsManager,
            @ComponentImport UserManager userManager,
            CustomToolbarConfig customToolbarConfig
    ) {
        this.macroBrowser = macroBrowser;
        this.iconManager = iconManager;
        this.i18n = i18n;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.macroMetadataManager = macroMetadataManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.settingsManager = settingsManager;
        this.userManager = userManager;
        this.customToolbarConfig = customToolbarConfig;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/checkLicense")
    public Response checkLicense() {
        // True only when a license is installed and carries no error; a missing license and a
        // license with an error both give false.
        boolean isValidLicense = false;

        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

            // Check for validity
            if (!pluginLicense.getError().isDefined()) {
                isValidLicense = true;
            }
        }

        return Response.ok(isValidLicense).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/favorite-macros")
    public synchronized Response getConfiguredMacros() {
        // This is the list object held by CustomToolbarConfig, so the removals and title changes
        // below also alter the in-memory configuration, though nothing here saves it.
        List<MacroInformation> configuredMacros = customToolbarConfig.getConfiguredMacros();

        Iterator<MacroInformation> iterator = configuredMacros.iterator();

        // Update name of existing or delete not available macros
        while (iterator.hasNext()) {
            MacroInformation macroInfo = iterator.next();

            // Each stored entry is looked up in the live macro metadata by its identifier. An
            // entry whose macro no longer exists or is now hidden is dropped; otherwise its title
            // is refreshed from the current translation.
            MacroMetadata macroMetadataByName = this.macroMetadataManager.getMacroMetadataByName(macroInfo.getIdentifierName());

            if (macroMetadataByName != null) {
                // Do not use if it is a hidden macro
                if (macroMetadataByName.isHidden()) {
                    iterator.remove();
                    continue;
                }

                String key = macroMetadataByName.getTitle().getKey();
                String title = i18n.getText(key);

                // Title contains a key if there is no valid translation (found in translation file)
                if (key.equals(title)) {
                    // Capitalize first letter
                    String name = macroMetadataByName.getMacroName();
                    // Fallback title built from the macro name: "code" becomes "Code", and
                    // "myMACRO" becomes "Mymacro" because everything after the first letter is
                    // lowercased.
                    macroInfo.setTitle(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase());
                } else {
                    macroInfo.setTitle(title);
                }

            } else {
                iterator.remove();
            }
        }

        // A copy is returned so the response holds its own list rather than the one shared with
        // CustomToolbarConfig.
        return Response.ok(new ArrayList<>(configuredMacros)).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/available-macros")
    public synchronized Response getAvailableMacros() {
        // Clearing first keeps entries from earlier calls from piling up, so the list reflects
        // only the latest metadata scan.
        availableMacros.clear();

        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        Set<MacroMetadata> macroMetadatas = this.macroBrowser.getMacroMetadata();

        for (MacroMetadata macroMetadata : macroMetadatas) {
            // Do not use if it is a hidden macro
            if (macroMetadata.isHidden()) {
                continue;
            }

            String iconPath = "";

            // Use default icon as placeholder
            MacroIcon macroIcon = macroMetadata.getIcon();

            if (macroIcon != null) {
                // Prepend base url if it is a relative path
                if (macroIcon.isRelative()) {
                    iconPath = baseUrl + macroIcon.getLocation();
                } else {
                    iconPath = macroIcon.getLocation();
                }
            } else {
                // With no icon, the path points at the placeholder icon servlet under the base URL
                // with the macro name as the name query value, so every entry still gets an icon
                // path.
                iconPath = baseUrl + "/plugins/servlet/confluence/placeholder/macro-icon?name=" + macroMetadata.getMacroName();
            }

            String identifierName = macroMetadata.getMacroName();
            String title = "";

            String key = macroMetadata.getTitle().getKey();
            title = i18n.getText(key);

            // Title contains a key if there is no valid translation (found in translation file)
            if (key.equals(title)) {
                // Capitalize first letter
                String name = macroMetadata.getMacroName();
                // Same fallback as in getConfiguredMacros, e.g. "chart" gives "Chart".
                title = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
            }

            // True when the macro's form has required parameters; the flag travels to the client
            // inside MacroInformation.
            boolean showMacroBrowser = macroMetadata.getFormDetails().hasRequiredParameters();

            MacroInformation macroInfo = new MacroInformation(identifierName, title, iconPath, showMacroBrowser);

            availableMacros.add(macroInfo);
        }

        return Response.ok(new ArrayList<>(availableMacros)).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/add-macro")
    public synchronized Response addMacro(@QueryParam("title") String macroTitle, @Context HttpServletRequest request) {
        // Only a logged-in system administrator may change the toolbar; anyone else gets 401 and
        // nothing is changed.
        if (!isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Load macros from macroBrowser
        getAvailableMacros();

        // The getAvailableMacros call above has just refilled availableMacros, so the identifier
        // is matched only against current, non-hidden macros, and an unknown identifier changes
        // nothing.
        List<MacroInformation> configuredMacros = customToolbarConfig.getConfiguredMacros();

        MacroInformation macroToAdd = null;

        // There is no break here, so if several entries share the identifier, the last one is
        // kept.
        for (MacroInformation macroInformation : availableMacros) {
            if (macroInformation.getIdentifierName().equals(macroTitle)) {
                macroToAdd = macroInformation;
            }
        }

        // Add new macro
        if (macroToAdd != null && !configuredMacros.contains(macroToAdd)) {
            // contains relies on MacroInformation.equals, which compares identifiers only, so a
            // macro already on the toolbar is not added twice even if its title differs.
            configuredMacros.add(macroToAdd);
            customToolbarConfig.save(configuredMacros);
        }

        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/set-macro-configuration")
    public synchronized Response setMacroConfiguration(@QueryParam("macros") String macros, @Context HttpServletRequest request) {
        if (!isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Load macros from macroBrowser
        getAvailableMacros();

        // Identifiers arrive comma separated and their order becomes the toolbar order, e.g.
        // "info,code" yields info then code. Identifiers not among the available macros are
        // skipped, a repeated one is added each time it appears, and an empty string saves an
        // empty toolbar.
        String[] macroIdentifiers = macros.split(",");
        List<MacroInformation> configuredMacros = customToolbarConfig.getConfiguredMacros();
        // Clearing the list held by CustomToolbarConfig makes this call replace the configuration
        // as a whole rather than merge with it.
        configuredMacros.clear();

        for (String macroIdentifier : macroIdentifiers) {
            MacroInformation macroToAdd = null;

            for (MacroInformation macroInformation : availableMacros) {
                if (macroInformation.getIdentifierName().equals(macroIdentifier)) {
                    macroToAdd = macroInformation;
                    break;
                }
            }

            // Add new macro
            if (macroToAdd != null) {
                configuredMacros.add(macroToAdd);
            }
        }

        // Save new configuration
        customToolbarConfig.save(configuredMacros);

        return Response.status(Response.Status.OK).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("/delete-macro")
    public synchronized Response deleteMacro(@QueryParam("title") String macroTitle, @Context HttpServletRequest request) {
        if (!isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        List<MacroInformation> configuredMacros = customToolbarConfig.getConfiguredMacros();

        // The loop breaks right after the removal, so the for-each iterator never advances over
        // the modified list and no ConcurrentModificationException is thrown. Only the first entry
        // with the identifier is removed; if none matches, nothing is saved and 200 is still
        // returned.
        for (MacroInformation macroInformation : configuredMacros) {
            if (macroInformation.getIdentifierName().equals(macroTitle)) {
                configuredMacros.remove(macroInformation);
                customToolbarConfig.save(configuredMacros);
                break;
            }
        }

        return Response.status(Response.Status.OK).build();
    }

    /**
     * A null username means no authenticated user, and that is treated as not an administrator.
     */
    private boolean isSystemAdmin(HttpServletRequest request) {
        String username = userManager.getRemoteUsername(request);
        return username != null && userManager.isSystemAdmin(username);
    }
}
