/*
 * Lets Liquibase recognise the extension namespace in XML changelogs. Every method first checks,
 * through isTheXSD, whether the namespace matches the one constant. A match is accepted only by
 * the XML SAX parser and the XML serializer, gets the short name "netd" and resolves to a schema
 * URL and a local classpath path.
 */
package com.lorlator.liquibase.ext;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

/**
 * Describes the netd extension namespace for XML change logs.
 */
public class ExtensionNamespaceDetails implements NamespaceDetails {

    public static final String NETD_EXTENSION_XSD = "classpath:netd-liquidase-ext-1.0.xsd"; 

    @Override
    public int getPriority() {
        return PRIORITY_EXTENSION;
    }

    /**
     * The match is exact and case-sensitive, so the namespace must appear in the changelog exactly
     * as this constant.
     */
    protected boolean isTheXSD(String namespaceOrUrl) {
        return NETD_EXTENSION_XSD.equals(namespaceOrUrl);
    }

    @Override
    public boolean supports(LiquibaseSerializer serializer, String namespaceOrUrl) {
        return serializer instanceof XMLChangeLogSerializer && isTheXSD(namespaceOrUrl);
    }

    @Override
    public boolean supports(LiquibaseParser parser, String namespaceOrUrl) {
        return parser instanceof XMLChangeLogSAXParser && isTheXSD(namespaceOrUrl);
    }

    @Override
    public String getShortName(String namespaceOrUrl) {
        // Any other namespace gets an empty short name, so no prefix is claimed for it.
        return  isTheXSD(namespaceOrUrl) ? "netd" : "";
    }

    @Override
    public String[] getNamespaces() {
        return new String[] { "classpath:netd-liquidase-ext-1.0.xsd" };
    }

    @Override
    public String getSchemaUrl(String namespaceOrUrl) {
        // The schema URL is the bare file name, while getLocalPath below returns the same file
        // under META-INF.
        if ( isTheXSD(namespaceOrUrl))
            return "netd-liquibase-ext-1.0.xsd";
        else
            return "";
    }

    @Override
    public String getLocalPath(String namespaceOrUrl) {
        // An unknown namespace gives null here but an empty string from getSchemaUrl.
        if ( isTheXSD(namespaceOrUrl))
            return "META-INF/netd-liquibase-ext-1.0.xsd";
        else
            return null;
    }

}
