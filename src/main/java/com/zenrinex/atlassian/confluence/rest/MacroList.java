/*
 * JAXB-annotated holder for a list of macro strings, written as a macrolist root element with one
 * macros element per entry; addMacro appends to the same list that getMacros returns.
 */
package com.zenrinex.atlassian.confluence.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "macrolist")
@XmlAccessorType(XmlAccessType.FIELD)
public class MacroList {
    @XmlElement(name = "macros")
    List<String> macros = new ArrayList<>();
    @XmlElement(name = "title")
    private String message;

    public List<String> getMacros() {
        return macros;
    }

    public void addMacro(String title) {
        macros.add(title);
    }
}
