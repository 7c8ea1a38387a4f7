package com.cyvevex.dp4mobile.common.managers;

import android.util.Xml;

import app.geo.BoundsEntry;
import app.help.HelpWindow;
import app.help.OnlineHelpWindow;
import config.ActivationItem;
import config.ExtendedItem;
import config.ServerItem;
import customization.SessionHolder;
import exceptions.ManagerException;
import images.ImageEntry;
import images.ImageEntryDetail;
import items.ApplicationItem;
import items.Boundary;
import items.CredentialItem;
import items.ImageDefinition;
import messages.MessageCatalog;
import profile.ProfileEntry;
import requests.RequestParameters;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Loads the bank's customization, one per process. A subclass serves the files: the profiles
 * (openTextStream, listTextKeys), the alternate profiles (openAlternateTextStream,
 * listAlternateTextKeys) and the public keys for certificate pinning (openCustomizationStream,
 * listCustomizationNames). The profile named after the language code is loaded, else the first
 * one.
 *
 * A profile is an XML tree: each element is a catalog whose attributes are its settings,
 * message elements its texts (message id="..."), and whose child elements are its parts. An
 * element with a url attribute is a request template; a relative url is resolved against the
 * serverUrl of the settings.
 */
public abstract class CustomizationManager {

    protected static CustomizationManager instance = null;

    private static SessionHolder activeCustomization;

    /** The elements that stand in lists and so need their type as they are read. */
    private static final Map<String, Supplier<Object>> LIST_ITEMS = Map.ofEntries(
            Map.entry("imageDefinition", ImageDefinition::new),
            Map.entry("applicationItem", ApplicationItem::new),
            Map.entry("credentialItem", CredentialItem::new),
            Map.entry("helpWindow", HelpWindow::new),
            Map.entry("onlineHelpWindow", OnlineHelpWindow::new),
            Map.entry("serverItem", ServerItem::new),
            Map.entry("activationItem", ActivationItem::new),
            Map.entry("extendedItem", ExtendedItem::new),
            Map.entry("dataField", Boundary::new),
            Map.entry("range", ProfileEntry::new),
            Map.entry("imageEntry", ImageEntry::new),
            Map.entry("imageEntryDetail", ImageEntryDetail::new),
            Map.entry("zone", BoundsEntry::new));

    private List<String[]> servers = new ArrayList<>();

    /**
     * Throws until a subclass has been installed.
     */
    public static CustomizationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CustomizationManager not initialized");
        }
        return instance;
    }

    /**
     * The loaded customization; the first call loads it. Null when no subclass is installed or
     * the profile cannot be loaded.
     */
    public static synchronized SessionHolder getActiveCustomization() {
        if (activeCustomization == null && instance != null) {
            try {
                instance.load();
            } catch (ManagerException e) {
                return null;
            }
        }
        return activeCustomization;
    }

    protected abstract InputStream openCustomizationStream(String fileName) throws ManagerException;

    protected abstract List listCustomizationNames() throws ManagerException;

    protected abstract InputStream openAlternateTextStream(String fileName) throws ManagerException;

    protected abstract List listAlternateTextKeys() throws ManagerException;

    protected abstract InputStream openTextStream(String fileName) throws ManagerException;

    protected abstract List listTextKeys() throws ManagerException;

    public abstract String getLanguageCode();

    /**
     * The profiles there are to choose from, each as {file name}: the profiles first, then the
     * alternate profiles.
     */
    public List getServers() {
        return servers;
    }

    /**
     * Lists the profiles again and drops the loaded one, so that the next use loads it anew.
     */
    public void reload() throws ManagerException {
        List<String[]> found = new ArrayList<>();
        for (Object name : listTextKeys()) {
            found.add(new String[]{(String) name});
        }
        for (Object name : listAlternateTextKeys()) {
            found.add(new String[]{(String) name});
        }
        synchronized (CustomizationManager.class) {
            servers = found;
            activeCustomization = null;
        }
    }

    /**
     * Loads the profile named after the language code ("en-US.xml", then "en.xml"), else the
     * first profile, else the first alternate profile, and makes it the active customization.
     */
    public void load() throws ManagerException {
        reload();
        List names = listTextKeys();
        String language = getLanguageCode();
        String chosen = null;
        if (names.contains(language + ".xml")) {
            chosen = language + ".xml";
        } else if (names.contains(language.split("-")[0] + ".xml")) {
            chosen = language.split("-")[0] + ".xml";
        } else if (!names.isEmpty()) {
            chosen = (String) names.get(0);
        }
        SessionHolder loaded;
        if (chosen != null) {
            loaded = parse(openTextStream(chosen), chosen);
        } else {
            List alternates = listAlternateTextKeys();
            if (alternates.isEmpty()) {
                throw new ManagerException("The app has no customization profile.");
            }
            chosen = (String) alternates.get(0);
            loaded = parse(openAlternateTextStream(chosen), chosen);
        }
        synchronized (CustomizationManager.class) {
            activeCustomization = loaded;
        }
    }

    /**
     * The texts of the active customization.
     */
    public MessageCatalog getMessageCatalog() {
        return getActiveCustomization().getTexts();
    }

    public boolean isDeviceBound() {
        return getActiveCustomization().getSettings().isDeviceBound();
    }

    /**
     * The public keys allowed for certificate pinning, one PEM text per file.
     */
    public List getDecryptedValues() throws ManagerException {
        List<String> keys = new ArrayList<>();
        for (Object name : listCustomizationNames()) {
            try (InputStream in = openCustomizationStream((String) name)) {
                keys.add(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ManagerException("Unable to read the certificate " + name + ".", e);
            }
        }
        return keys;
    }

    /**
     * Reads one profile. A file that is not well-formed XML, or whose root is not customization,
     * gives a ManagerException.
     */
    static SessionHolder parse(InputStream in, String name) throws ManagerException {
        List<RequestParameters> requests = new ArrayList<>();
        try (InputStream stream = in) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "customization");
            SessionHolder holder = new SessionHolder();
            setAttributes(parser, holder);
            readChildren(parser, holder, requests);
            String serverUrl = holder.getSettings().getServerUrl();
            for (RequestParameters request : requests) {
                if (serverUrl != null && !request.getUrl().contains("://")) {
                    request.setUrl(serverUrl + request.getUrl());
                }
            }
            return holder;
        } catch (Exception e) {
            throw new ManagerException("The customization " + name + " could not be read.", e);
        }
    }

    private static void readChildren(XmlPullParser parser, MessageCatalog node, List<RequestParameters> requests)
            throws Exception {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            String url = parser.getAttributeValue(null, "url");
            if ("message".equals(tag)) {
                node.putMessage(parser.getAttributeValue(null, "id"), parser.nextText());
            } else if (url != null && !LIST_ITEMS.containsKey(tag)) {
                RequestParameters request = new RequestParameters();
                request.setUrl(url);
                if (parser.getAttributeValue(null, "method") != null) {
                    request.setMethod(parser.getAttributeValue(null, "method"));
                }
                if (parser.getAttributeValue(null, "bodyType") != null) {
                    request.setBodyType(Integer.parseInt(parser.getAttributeValue(null, "bodyType")));
                }
                String body = parser.nextText().trim();
                request.setBody(body.isEmpty() ? null : body);
                requests.add(request);
                node.addChild(tag, request);
            } else {
                Supplier<Object> type = LIST_ITEMS.get(tag);
                MessageCatalog child = type != null ? (MessageCatalog) type.get() : new MessageCatalog();
                setAttributes(parser, child);
                if (child instanceof OnlineHelpWindow && url != null) {
                    ((OnlineHelpWindow) child).getModel().setUrl(url);
                }
                node.addChild(tag, child);
                readChildren(parser, child, requests);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, null);
    }

    private static void setAttributes(XmlPullParser parser, MessageCatalog node) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
