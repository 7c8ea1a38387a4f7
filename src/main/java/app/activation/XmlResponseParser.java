/*
 * Turns XML text into flat Hashtables with upper-case keys, from two kinds of input: server
 * responses passed to parseResponse and scanned codes passed to parseQrCode. parseResponse reads
 * the root element name and hands the positioned XmlPullParser to one of two private readers. One
 * reader reads element text under a registration or activation root. The other reads attributes of
 * the root and of its first child, and can build a list of Group objects holding Cell objects.
 * Each reader walks forward with nextTag and stops when it meets the enclosing element's name
 * again, so each expects the parser to sit on that element's start tag when called.
 */
package app.activation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import exceptions.ManagerException;
import messages.MessageCatalog;
import app.ui.model.Cell;
import app.ui.model.Group;
import app.obneza.StringUtil;
import android.util.Xml;
import utils.StringUtils;

/**
 * Has only static members and no abstract methods, so it serves as a holder of parsing routines;
 * being abstract, it cannot be instantiated directly.
 */
public abstract class XmlResponseParser
{
    /**
     * The keys in the returned map depend on the root element name, and a root outside the three
     * accepted names yields CouldNotParseHTTPResponse. A null httpResponse fails at getBytes with
     * a NullPointerException, which the generic catch below turns into that same ManagerException.
     */
    public static Hashtable parseResponse(final String httpResponse) throws ManagerException {
        Hashtable contentMap;
        ByteArrayInputStream stream = null;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            stream = new ByteArrayInputStream(httpResponse.getBytes());
            parser.setInput(stream, "UTF-8");
            // nextTag skips leading whitespace and leaves the parser on the root start tag, which
            // is the position both readers require; if the first event is not a tag it throws, and
            // that error is wrapped below.
            parser.nextTag();
            final String tag = parser.getName();
            if (tag.equals("DP4Mobile")) {
                contentMap = parseDp4Mobile(parser);
            }
            else {
                if (!tag.equals("registration") && !tag.equals("activation")) {
                    throw new ManagerException("CouldNotParseHTTPResponse", CustomizationManager.getInstance().getMessageCatalog().getMessage("CouldNotParseHTTPResponse").getText());
                }
                contentMap = parseRegistration(parser);
            }
        }
        catch (ManagerException e) {
            // ManagerExceptions raised by the checks in this method are rethrown untouched so
            // their code survives; without this catch the generic handler below would wrap them a
            // second time.
            throw e;
        }
        catch (Exception e) {
            // XML syntax errors, I/O errors and runtime failures, such as a NumberFormatException
            // from a dtfIndex attribute, all surface as CouldNotParseHTTPResponse, with the
            // original exception kept as the cause.
            throw new ManagerException("CouldNotParseHTTPResponse", CustomizationManager.getInstance().getMessageCatalog().getMessage("CouldNotParseHTTPResponse").getText(), e);
        }
        finally {
            // Closing is best effort: an IOException from close is swallowed, so it cannot replace
            // the parsed result or an exception already being thrown.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {}
            }
        }
        return contentMap;
    }

    /**
     * Accepts XML rooted at QRCode or, when requireQRCodeXML is false, any other text, which is
     * stored whole. Every failure, including null content, a wrong root or malformed XML, is
     * reported as ImageInvalid using the caller's messageCatalog rather than the shared catalog
     * used by parseResponse. Example: content "12345678" with contentType 0 and requireQRCodeXML
     * false returns a map with only DTF1=12345678.
     */
    public static Hashtable parseQrCode(final String content, final int contentType, final MessageCatalog messageCatalog, final boolean requireQRCodeXML) throws ManagerException {
        final Hashtable<String, String> map = new Hashtable<String, String>();
        InputStream parser = null;
        try {
            String content2;
            if (content != null) {
                // content type 1 carries encoded content that is decoded first
                if (contentType == 1) {
                    // Any exception thrown while decoding reaches the generic catch below and
                    // becomes ImageInvalid.
                    final byte[] contentBytes = StringUtils.decode(content);
                    content2 = new String(contentBytes);
                }
                else {
                    content2 = content;
                }
                // A leading '<' is the only test for XML, so text with whitespace before the '<'
                // goes down the plain-text branch instead.
                if (content2.startsWith("<")) {
                    final byte[] contentBytes = content2.getBytes();
                    parser = new ByteArrayInputStream(contentBytes);
                    final XmlPullParser parser2 = Xml.newPullParser();
                    parser2.setInput(parser, "UTF-8");
                    parser2.nextTag();
                    String tag = parser2.getName();
                    if (!tag.equals("QRCode")) {
                        final String errorMessage = messageCatalog.getMessage("ImageInvalid").getText();
                        throw new ManagerException("ImageInvalid", errorMessage);
                    }
                    // Resetting tag lets the loop run until the closing QRCode tag. Element names
                    // outside the listed ones still have their text read and are then skipped, and
                    // a repeated name overwrites the earlier value in the map.
                    tag = "";
                    while (!tag.equals("QRCode")) {
                        parser2.nextTag();
                        tag = parser2.getName();
                        // 2 is XmlPullParser.START_TAG
                        if (parser2.getEventType() != 2) {
                            continue;
                        }
                        // Values are trimmed here, unlike in the registration reader. nextText
                        // leaves the parser on the element's end tag, so the next nextTag moves on
                        // to the following sibling. Example: <QRCode><SN> 42
                        // </SN><DTF1>x</DTF1></QRCode> yields SN=42 and DTF1=x. A child element
                        // that itself contains elements makes nextText throw, which ends as
                        // ImageInvalid.
                        final String value = parser2.nextText().trim();
                        if ("SN".equals(tag)) {
                            map.put("SN", value);
                        }
                        else if ("AC".equals(tag)) {
                            map.put("AC", value);
                        }
                        else if ("ERC".equals(tag)) {
                            map.put("ERC", value);
                        }
                        else if ("USERID".equals(tag)) {
                            map.put("USERID", value);
                        }
                        else if ("CHALLENGE".equals(tag)) {
                            map.put("CHALLENGE", value);
                        }
                        else if ("DTF1".equals(tag)) {
                            map.put("DTF1", value);
                        }
                        else if ("DTF2".equals(tag)) {
                            map.put("DTF2", value);
                        }
                        else if ("DTF3".equals(tag)) {
                            map.put("DTF3", value);
                        }
                        else if ("DTF4".equals(tag)) {
                            map.put("DTF4", value);
                        }
                        else if ("DTF5".equals(tag)) {
                            map.put("DTF5", value);
                        }
                        else if ("DTF6".equals(tag)) {
                            map.put("DTF6", value);
                        }
                        else if ("DTF7".equals(tag)) {
                            map.put("DTF7", value);
                        }
                        else {
                            if (!"DTF8".equals(tag)) {
                                continue;
                            }
                            map.put("DTF8", value);
                        }
                    }
                }
                else {
                    // Non-XML text is rejected only when the caller demands XML; otherwise the
                    // whole decoded text becomes DTF1 and no other key is set.
                    if (requireQRCodeXML) {
                        final String errorMessage = messageCatalog.getMessage("ImageInvalid").getText();
                        throw new ManagerException("ImageInvalid", errorMessage);
                    }
                    map.put("DTF1", content2);
                }
            }
            else {
                final String errorMessage = messageCatalog.getMessage("ImageInvalid").getText();
                throw new ManagerException("ImageInvalid", errorMessage);
            }
        }
        catch (ManagerException e) {
            throw e;
        }
        catch (Exception e) {
            final String errorMessage = messageCatalog.getMessage("ImageInvalid").getText();
            throw new ManagerException("ImageInvalid", errorMessage, e);
        }
        finally {
            // The variable named parser here is the byte stream, not the XmlPullParser, and it is
            // non-null only on the XML branch.
            if (parser != null) {
                try {
                    parser.close();
                }
                catch (IOException ex) {}
            }
        }
        return map;
    }

    /**
     * Called while the parser is on the registration or activation start tag, which parseResponse
     * has already consumed. It reads each child element's text and stops at the closing root tag.
     * Example: <activation><code>0</code><message>OK</message></activation> gives RETCODE=0 and
     * MESSAGE=OK. Values are stored untrimmed, unlisted child names are read and dropped, and a
     * later duplicate overwrites an earlier one.
     */
    private static Hashtable parseRegistration(final XmlPullParser parser) throws IOException, XmlPullParserException {
        final Hashtable<String, String> contentMap = new Hashtable<String, String>();
        String tag = "";
        while (!tag.equals("registration") && !tag.equals("activation")) {
            parser.nextTag();
            tag = parser.getName();
            // An end tag reached by nextTag has no text to read; when it is the closing root tag,
            // its name also ends the loop.
            if (parser.getEventType() != 2) {
                continue;
            }
            final String value = parser.nextText();
            if ("code".equals(tag)) {
                contentMap.put("RETCODE", value);
            }
            else if ("message".equals(tag)) {
                contentMap.put("MESSAGE", value);
            }
            else if ("challenge".equals(tag)) {
                contentMap.put("CHALLENGE", value);
            }
            else if ("xfad".equals(tag)) {
                contentMap.put("XFAD", value);
            }
            else if ("xerc".equals(tag)) {
                contentMap.put("XERC", value);
            }
            else if ("servertime".equals(tag)) {
                contentMap.put("SERVERTIME", value);
            }
            else if ("serverpublickey".equals(tag)) {
                contentMap.put("SERVER_PUBLIC_KEY", value);
            }
            else if ("nonces".equals(tag)) {
                contentMap.put("NONCE", value);
            }
            else {
                if (!"initial_vector".equals(tag)) {
                    continue;
                }
                contentMap.put("INITIAL_VECTOR", value);
            }
        }
        return contentMap;
    }

    /**
     * Reads the root's attributes and then the attributes of its first child element only. The
     * result mixes String values with, for PendingTransactions, a List stored under
     * TRANSACTIONLIST, so callers must cast each value. Attribute names that are not listed are
     * ignored at every level.
     */
    private static Hashtable parseDp4Mobile(final XmlPullParser parser) throws IOException, XmlPullParserException, ManagerException {
        final Hashtable<String, Object> content = new Hashtable<String, Object>();
        for (int count = 0; count < parser.getAttributeCount(); ++count) {
            final String name = parser.getAttributeName(count);
            final String value = parser.getAttributeValue(count);
            if ("retCode".equals(name)) {
                content.put("RETCODE", value);
            }
            else if ("message".equals(name)) {
                content.put("MESSAGE", value);
            }
            else if ("serverTime".equals(name)) {
                content.put("SERVERTIME", value);
            }
            else if ("confirmationCode".equals(name)) {
                content.put("CONFIRMATIONCODE", value);
            }
            else {
                if (!"updateApplication".equals(name)) {
                    continue;
                }
                content.put("UPDATE_APPLICATION", value);
            }
        }
        // If the root has no children, nextTag lands on the root's end tag, the START_TAG test
        // fails, and only the root attributes are returned. Siblings after the first child are
        // never read.
        parser.nextTag();
        if (parser.getEventType() == 2) {
            final String tag = parser.getName();
            if (tag.equals("LicenseActivation")) {
                for (int count = 0; count < parser.getAttributeCount(); ++count) {
                    final String name = parser.getAttributeName(count);
                    final String value = parser.getAttributeValue(count);
                    if ("encryptedLicenseActivationMessage".equals(name)) {
                        content.put("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE", value);
                    }
                    else if ("licenseActivationMessageIV".equals(name)) {
                        content.put("LICENSE_ACTIVATION_MESSAGE_IV", value);
                    }
                    else if ("encryptedServerPublicKey".equals(name)) {
                        content.put("ENCRYPTED_SERVER_PUBLIC_KEY", value);
                    }
                    else if ("encryptedNonces".equals(name)) {
                        content.put("ENCRYPTED_NONCES", value);
                    }
                    else if ("generateSessionKeyIV".equals(name)) {
                        content.put("GENERATE_SESSION_KEY_IV", value);
                    }
                    else if ("userId".equals(name)) {
                        content.put("USERID", value);
                    }
                    else {
                        if (!"domain".equals(name)) {
                            continue;
                        }
                        content.put("DOMAIN", value);
                    }
                }
            }
            else if (tag.equals("InstanceActivation")) {
                for (int count = 0; count < parser.getAttributeCount(); ++count) {
                    final String name = parser.getAttributeName(count);
                    final String value = parser.getAttributeValue(count);
                    if ("instanceActivationMessage".equals(name)) {
                        content.put("INSTANCE_ACTIVATION_MESSAGE", value);
                    }
                    else if ("challenge".equals(name)) {
                        content.put("CHALLENGE", value);
                    }
                    else {
                        if (!"userId".equals(name)) {
                            continue;
                        }
                        content.put("USERID", value);
                    }
                }
            }
            else if (tag.equals("Activation")) {
                for (int count = 0; count < parser.getAttributeCount(); ++count) {
                    final String name = parser.getAttributeName(count);
                    final String value = parser.getAttributeValue(count);
                    if ("xfad".equals(name)) {
                        content.put("XFAD", value);
                    }
                    else if ("xerc".equals(name)) {
                        content.put("XERC", value);
                    }
                    else if ("challenge".equals(name)) {
                        content.put("CHALLENGE", value);
                    }
                    else if ("userId".equals(name)) {
                        content.put("USERID", value);
                    }
                    else if ("serverPublicKey".equals(name)) {
                        content.put("SERVER_PUBLIC_KEY", value);
                    }
                    else if ("nonces".equals(name)) {
                        content.put("NONCE", value);
                    }
                    else {
                        if (!"initialVector".equals(name)) {
                            continue;
                        }
                        content.put("INITIAL_VECTOR", value);
                    }
                }
            }
            else if (tag.equals("IVRParameters")) {
                for (int count = 0; count < parser.getAttributeCount(); ++count) {
                    final String name = parser.getAttributeName(count);
                    final String value = parser.getAttributeValue(count);
                    if ("postd".equals(name)) {
                        content.put("IVRPOSTD", value);
                    }
                    else if ("pause".equals(name)) {
                        content.put("IVRPAUSE", value);
                    }
                    else {
                        if (!"enabled".equals(name)) {
                            continue;
                        }
                        content.put("IVRENABLED", value);
                    }
                }
            }
            else {
                // Any other first-child name rejects the whole response, even when the root
                // attributes were read successfully.
                if (!tag.equals("PendingTransactions")) {
                    throw new ManagerException("CouldNotParseHTTPResponse", CustomizationManager.getInstance().getMessageCatalog().getMessage("CouldNotParseHTTPResponse").getText());
                }
                // Each start tag met directly inside PendingTransactions becomes one Group, and
                // its child elements become that group's Cells. The outer loop ends when nextTag
                // reaches the closing PendingTransactions tag.
                final List transactionList = new ArrayList();
                String childTag = "";
                while (!childTag.equals("PendingTransactions")) {
                    parser.nextTag();
                    childTag = parser.getName();
                    if (parser.getEventType() == 2) {
                        // Attribute mapping for a group: identifier sets the name, name is
                        // URL-decoded into the description, and secureChannelMessage is
                        // URL-decoded into the icon.
                        final Group group = new Group();
                        for (int i = 0; i < parser.getAttributeCount(); ++i) {
                            final String attributeName = parser.getAttributeName(i);
                            final String attributeValue = parser.getAttributeValue(i);
                            if ("identifier".equals(attributeName)) {
                                group.setName(attributeValue);
                            }
                            else if ("name".equals(attributeName)) {
                                group.setDescription(StringUtil.urlDecode(attributeValue));
                            }
                            else {
                                if (!"secureChannelMessage".equals(attributeName)) {
                                    continue;
                                }
                                group.setIcon(StringUtil.urlDecode(attributeValue));
                            }
                        }
                        final List cellList = new ArrayList();
                        String tag2 = "";
                        // The group element is expected to be named Transaction; its end tag stops
                        // this loop. Each child start tag becomes one Cell, and the children's own
                        // end tags fail the START_TAG check and are skipped. A group with no
                        // children still gets an empty cell list.
                        while (!tag2.equals("Transaction")) {
                            parser.nextTag();
                            tag2 = parser.getName();
                            if (parser.getEventType() != 2) {
                                continue;
                            }
                            final Cell cell = new Cell();
                            for (int j = 0; j < parser.getAttributeCount(); ++j) {
                                final String attributeName = parser.getAttributeName(j);
                                final String attributeValue = parser.getAttributeValue(j);
                                // Only the exact text "true" counts as true, so "TRUE" or "1" give
                                // false for hidden, bold and italic.
                                final boolean flag = "true".equals(attributeValue);
                                if ("value".equals(attributeName)) {
                                    cell.setValue(StringUtil.urlDecode(attributeValue));
                                }
                                else if ("dtfIndex".equals(attributeName)) {
                                    // A non-numeric dtfIndex throws NumberFormatException, which
                                    // parseResponse reports as CouldNotParseHTTPResponse.
                                    cell.setIndex(Integer.parseInt(attributeValue));
                                }
                                else if ("hidden".equals(attributeName)) {
                                    cell.setHidden(flag);
                                }
                                else if ("align".equals(attributeName)) {
                                    // align values map to spans: left gives 4, right gives 8 and
                                    // center gives 1; any other value leaves the span unchanged.
                                    if ("left".equals(attributeValue)) {
                                        cell.setSpan(4);
                                    }
                                    else if ("right".equals(attributeValue)) {
                                        cell.setSpan(8);
                                    }
                                    else if ("center".equals(attributeValue)) {
                                        cell.setSpan(1);
                                    }
                                }
                                else if ("bold".equals(attributeName)) {
                                    cell.setBold(flag);
                                }
                                else {
                                    if (!"italic".equals(attributeName)) {
                                        continue;
                                    }
                                    cell.setItalic(flag);
                                }
                            }
                            // Cells are appended in document order, so the list order matches the
                            // order of the children within the transaction.
                            cellList.add(cell);
                        }
                        group.setItems(cellList);
                        transactionList.add(group);
                    }
                }
                // The list is stored even when empty, so TRANSACTIONLIST is present whenever the
                // first child is PendingTransactions.
                content.put("TRANSACTIONLIST", transactionList);
            }
        }
        return content;
    }
}
