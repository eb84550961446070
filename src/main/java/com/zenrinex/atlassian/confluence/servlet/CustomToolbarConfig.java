/*
 * Holds the toolbar's chosen macros in memory and persists them as a JSON array in the global
 * plugin settings under one key. The injected constructor reads and parses the stored value once.
 * After that, getConfiguredMacros hands out the live list, and save replaces it and writes it back
 * through store. Parsing tries JSON first, then falls back to treating the stored object as an
 * already-built list, and ends with an empty list if that fails too.
 */
package com.zenrinex.atlassian.confluence.servlet;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class CustomToolbarConfig implements Serializable {
    private static final long serialVersionUID = -2383160837571940060L;

    private static final Logger log = LoggerFactory.getLogger(CustomToolbarConfig.class);

    public static final String CONFIGURED_MACROS = "com.zenrinex.custom-toolbar.configured-macros";

    private List<MacroInformation> configuredMacros = new ArrayList<>();

    private PluginSettingsFactory pluginSettingsFactory;

    private PluginSettings settings = null;

    @Inject
    public CustomToolbarConfig(@ConfluenceImport PluginSettingsFactory pluginSettingsFactory) {
        // The stored value is read only here, so later changes to the same key in the settings are
        // not seen by this instance.
        this.settings = pluginSettingsFactory.createGlobalSettings();

        Object o_configuredMacros = settings.get(CONFIGURED_MACROS);
        this.configuredMacros = getSavedConfigAsList(o_configuredMacros);

        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Builds the list from the request parameter named by the same key instead of the stored
     * settings; this constructor does not assign settings.
     */
    public CustomToolbarConfig(HttpServletRequest request, @ConfluenceImport PluginSettingsFactory pluginSettingsFactory) {
        Object o_configuredMacros = request.getParameter(CONFIGURED_MACROS);
        this.configuredMacros = getSavedConfigAsList(o_configuredMacros);
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public void store() {
        // Gson serializes the whole list, including titles, icon paths and flags, into one JSON
        // string stored under CONFIGURED_MACROS.
        settings.put(CONFIGURED_MACROS, new Gson().toJson(this.configuredMacros));
    }

    public void save(List<MacroInformation> macros) {
        // The caller's list is kept by reference, not copied, and is what getConfiguredMacros
        // returns from then on.
        this.configuredMacros = macros;

        this.store();
    }

    public List<MacroInformation> getConfiguredMacros() {
        return this.configuredMacros;
    }

    private List<MacroInformation> getSavedConfigAsList(Object extractedObject) {
        // Is it null or is the string representation of the object a "null"-string?
        if (extractedObject == null || extractedObject.toString().equals("null")) {
            return new ArrayList<>();
        } else {
            // The value must be a String holding a JSON array. JSONArray checks the syntax and
            // re-serializes it, and Gson then maps each object onto MacroInformation fields. Any
            // failure, including a value that is not a String, falls through to the legacy path.
            try {
                // Try to parse the object
                return new Gson().fromJson(new JSONArray((String) extractedObject).toString(), new TypeToken<List<MacroInformation>>() {
                }.getType());
            } catch (Exception e) {
                // Object has old structure (from earlier plugin versions)
                log.info("Parsing old Config Object... | To prevent this, go to Custom Toolbar settings and add or remove a macro.");
                return getSavedConfigAsListLegacy(extractedObject);
            }
        }
    }

    private List<MacroInformation> getSavedConfigAsListLegacy(Object extractedObject) {
        List<MacroInformation> resultList = new ArrayList<>();
        try {
            // Because of type erasure the cast only checks that the object is a List, not its
            // element types; a String value throws here and ends in an empty list.
            resultList = (List<MacroInformation>) extractedObject;
        } catch (ClassCastException e) {
            log.error("Failed to restore config.", e);
        }
        return resultList;
    }
}
