/*
 * Carries one toolbar macro entry (identifier, display title, icon path and macro-browser flag)
 * between the REST resource, Gson persistence and JAXB output. Identity rests on the identifier
 * alone: equals and hashCode ignore title, icon and flag, which lets list lookups such as contains
 * find a stored entry by its identifier.
 */
package com.zenrinex.atlassian.confluence.servlet;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "macrolist")
@XmlAccessorType(XmlAccessType.FIELD)
public class MacroInformation implements Serializable {
    private static final long serialVersionUID = -3949197857803259329L;

    @XmlElement(name = "iconpath")
    private String iconPath;

    @XmlElement(name = "identifiername")
    private String identifierName;

    @XmlElement(name = "title")
    private String title;

    @XmlElement(name = "showmacrobrowser")
    private boolean showMacroBrowser;

    /**
     * JAXB needs a no-argument constructor to create instances when reading XML.
     */
    public MacroInformation() {
    }

    public MacroInformation(String name, String title, String iconPath, boolean showMacroBrowser) {
        this.identifierName = name;
        this.title = title;
        this.iconPath = iconPath;
        this.showMacroBrowser = showMacroBrowser;
    }

    public String getIdentifierName() {
        return identifierName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean getShowMacroBrowser() {
        return this.showMacroBrowser;
    }

    @Override
    public boolean equals(Object other) {
        // Through Objects.equals, a null identifier equals only another null identifier.
        return other instanceof MacroInformation && Objects.equals(identifierName, ((MacroInformation) other).identifierName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifierName);
    }

}
