package security.root;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Environment;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import crypto.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Root checks driven by a signed, encrypted XML rule set. The input is verified, then decrypted,
 * then each rule group in the XML is tested in turn, and the first match reports -4601.
 */
public abstract class RootDetector {

    // Placeholder key material; the four parts are concatenated into the encoded public key.
    private static byte[] keyPart0 = new byte[40];

    private static byte[] keyPart1 = new byte[40];

    private static byte[] keyPart2 = new byte[40];

    private static byte[] keyPart3 = new byte[42];

    // Placeholder inputs for the decryption key and its initial vector.
    private static byte[] keyPart4 = new byte[32];

    private static byte[] keyPart5 = new byte[16];

    private static byte[] keyPart6 = new byte[16];

    /**
     * Parses the XML again on every call and returns the expression's string value, which is empty
     * when nothing matches.
     */
    private static String evaluateXPath(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Document doc = parseXml(xml);
        XPath xpathObj = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpathObj.compile(xpath);
        return (String) expr.evaluate(doc, XPathConstants.STRING);
    }

    /**
     * Collects the names of purely numeric entries in the decoded directory. If the directory
     * cannot be read, the list comes back empty.
     */
    private static ArrayList listNumericEntries() {
        ArrayList ids = new ArrayList();
        File dir = new File(StringTable.decodeXorConst());
        if (dir.canRead() && dir.isDirectory()) {
            // listFiles returns null on an I/O error, and the loop would then throw.
            File[] files = dir.listFiles();
            for (File file : files) {
                String name = file.getName();
                // The pattern also accepts an empty name, and Integer.valueOf would throw on that.
                // It also throws on names too long for an int.
                if (name.matches("^[0-9]*")) {
                    ids.add(Integer.valueOf(name));
                }
            }
        }
        return ids;
    }

    private static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Checks a fixed folder on external storage first, then the labels of installed applications.
     * Only a non-null nonLocalizedLabel is checked, so applications with only a resource label are
     * never matched.
     */
    private static boolean hasMagiskManager(Context context) {
        File externalPath = new File(Environment.getExternalStorageDirectory(), "MagiskManager");
        if (externalPath.exists()) {
            return true;
        }
        Iterator<?> iterator = context.getPackageManager().getInstalledApplications(9344).iterator();
        while (iterator.hasNext()) {
            ApplicationInfo appInfo = (ApplicationInfo) iterator.next();
            if (appInfo.nonLocalizedLabel != null && appInfo.nonLocalizedLabel.toString().contains("Magisk")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any installed package name starts with any prefix listed in the XML. An
     * empty prefix in the XML matches every package.
     */
    private static boolean hasMatchingPackage(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List prefixes = queryTextValues(xml, StringTable.decodeRotate());
        Iterator<?> iterator1 = context.getPackageManager().getInstalledApplications(0).iterator();
        while (iterator1.hasNext()) {
            ApplicationInfo applicationInfo = (ApplicationInfo) iterator1.next();
            Iterator<?> iterator2 = prefixes.iterator();
            while (iterator2.hasNext()) {
                String string = (String) iterator2.next();
                if (applicationInfo.packageName.startsWith(string)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each numeric id, reads the file at prefix + id + suffix and compares its lowercased
     * contents against two XML lists. Lines are joined without separators, so the comparison sees
     * one continuous string.
     */
    private static boolean hasMatchingEntryFile(String xml, ArrayList ids) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String pathPrefix = StringTable.decodeCastBytes6();
        String pathSuffix = StringTable.decodeXorIndex();
        List listedValues = queryTextValues(xml, StringTable.decodeCastBytes37());
        List packagePrefixes = queryTextValues(xml, StringTable.decodeRotate());
        Iterator<?> iterator1 = ids.iterator();
        while (iterator1.hasNext()) {
            Integer id = (Integer) iterator1.next();
            try {
                File entryFile = new File(pathPrefix + id + pathSuffix);
                // Entries that vanish or become unreadable between listing and reading are skipped
                // here or by the IOException catch.
                if (entryFile.canRead() && entryFile.isFile()) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(entryFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // close is skipped if readLine throws, so the reader is left to be collected.
                    reader.close();
                    String content = sb.toString().toLowerCase(Locale.US);
                    // An empty file is skipped, because every entry would otherwise pass
                    // startsWith on an empty XML value.
                    if (content.length() != 0) {
                        Iterator<?> iterator2 = listedValues.iterator();
                        while (iterator2.hasNext()) {
                            String entry = (String) iterator2.next();
                            if (content.startsWith(entry.toLowerCase(Locale.US))) {
                                return true;
                            }
                        }
                        Iterator<?> iterator3 = packagePrefixes.iterator();
                        while (iterator3.hasNext()) {
                            String entry = (String) iterator3.next();
                            if (content.startsWith(entry.toLowerCase(Locale.US))) {
                                return true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return false;
    }

    private static NodeList queryNodes(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Document doc = parseXml(xml);
        XPath xpathObj = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpathObj.compile(xpath);
        return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
    }

    /**
     * Flags the check if any class on the current thread's stack matches a listed package prefix.
     */
    private static boolean hasSuspiciousStackTrace(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List packagePrefixes = queryTextValues(xml, StringTable.decodeRotate());
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement[] startTrace = stackTrace;
        for (StackTraceElement element : startTrace) {
            for (String prefix : (Iterable<String>) packagePrefixes) {
                if (element.getClassName().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queries each installed package for its declared permissions. An exception for one package
     * only skips that package.
     */
    private static boolean hasDangerousPermission(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List badPermissions = queryTextValues(xml, StringTable.decodeCastBytes39());
        List<?> apps = context.getPackageManager().getInstalledApplications(128);
        Iterator<?> iterator = apps.iterator();
        while (iterator.hasNext()) {
            ApplicationInfo appInfo = (ApplicationInfo) iterator.next();
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(appInfo.packageName, 4096);
                // permissions is null for packages that declare none. The loop then throws, and
                // the catch below skips the package.
                PermissionInfo[] perms = pkgInfo.permissions;
                for (PermissionInfo perm : perms) {
                    if (badPermissions.contains(perm.name)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Returns the text of every node that matches, in document order. The list is empty when
     * nothing matches.
     */
    private static List queryTextValues(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        ArrayList result = new ArrayList();
        NodeList nodes = queryNodes(xml, xpath);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent());
        }
        return result;
    }

    /**
     * Runs each listed command and compares its exit code, as a decimal string, with the expected
     * value. Only an exact string match counts.
     */
    private static boolean hasSuspiciousCommand(String xml) throws IOException, InterruptedException, ParserConfigurationException, XPathExpressionException, SAXException {
        Map commandMap = queryKeyValuePairs(xml, StringTable.decodeOffsetIndex());
        Iterator<?> iterator = ((Set) commandMap.keySet()).iterator();
        while (true) {
            try {
                if (iterator.hasNext()) {
                    String commandName = (String) iterator.next();
                    Process runtimeProcess = Runtime.getRuntime().exec(commandName);
                    // waitFor blocks until the command ends, so a command that never exits stalls
                    // the whole check.
                    runtimeProcess.waitFor();
                    String exitCode = Integer.toString(runtimeProcess.exitValue());
                    String expectedCode = (String) commandMap.get(commandName);
                    if (expectedCode == null || !expectedCode.equals(exitCode)) {
                        continue;
                    }
                    return true;
                }
                return false;
            } catch (IOException e) {
                // A command that fails to start is skipped; the next one is tried.
            }
        }
    }

    /**
     * Calls a static single-String method on a class loaded by name and matches the result exactly
     * against the XML values. If loading fails, every key is skipped and the result is false.
     */
    private static boolean hasMatchingLookupValue(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Method lookupMethod = null;
        Class lookupClass = null;
        try {
            lookupClass = context.getClassLoader().loadClass(StringTable.decodeXorIndexConst());
            lookupMethod = lookupClass.getMethod(StringTable.decodeOffsetPlus(), String.class);
        } catch (Exception e) {
            // ignore
        }
        Map expectedValues = queryKeyValuePairs(xml, StringTable.decodeRotateXor());
        Iterator<?> iterator = ((Set) expectedValues.keySet()).iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (lookupClass != null && lookupMethod != null) {
                try {
                    // The method is static, so the receiver argument is not used for the call.
                    String actualValue = (String) lookupMethod.invoke(lookupClass, key);
                    String expectedValue = (String) expectedValues.get(key);
                    if (expectedValue != null && expectedValue.equals(actualValue)) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * Builds a map from each matched node's element children. The first child is the key and the
     * last child is the value. A node with no elements maps "" to "", and a duplicate key keeps
     * the later value.
     */
    private static Map queryKeyValuePairs(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        NodeList nodes = queryNodes(xml, xpath);
        HashMap map = new HashMap();
        for (int i = 0; i < nodes.getLength(); i++) {
            NodeList children = nodes.item(i).getChildNodes();
            String key = "";
            String value = "";
            boolean isKey = true;
            // The first child element holds the key, the last one the value.
            for (int j = 0; j < children.getLength(); j++) {
                Node childNode = children.item(j);
                if (childNode instanceof Element) {
                    Element element = (Element) childNode;
                    if (isKey) {
                        key = element.getTextContent().trim();
                        isKey = false;
                    } else {
                        value = element.getTextContent().trim();
                    }
                }
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Paths in the first list count only if they exist and can be written. Paths in the second
     * list count if they exist and can be read.
     */
    private static boolean hasSuspiciousFilePath(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        for (String path : (List<String>) queryTextValues(xml, StringTable.decodeCastBytes())) {
            File file = new File(path);
            boolean exists = file.exists();
            boolean writable = file.canWrite();
            if (exists && writable) {
                return true;
            }
        }
        for (String path : (List<String>) queryTextValues(xml, StringTable.decodeOffset104())) {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as hasMatchingLookupValue, but matches when the looked-up value contains the expected
     * text. A null result throws and is skipped.
     */
    private static boolean hasContainedLookupValue(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Method lookupMethod = null;
        Class lookupClass = null;
        try {
            lookupClass = context.getClassLoader().loadClass(StringTable.decodeXorIndexConst());
            lookupMethod = lookupClass.getMethod(StringTable.decodeOffsetPlus(), String.class);
        } catch (Exception e) {
            // ignore
        }
        Map expectedValues = queryKeyValuePairs(xml, StringTable.decodeAddXor());
        Iterator<?> iterator = ((Set) expectedValues.keySet()).iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (lookupClass != null && lookupMethod != null) {
                try {
                    String actualValue = (String) lookupMethod.invoke(lookupClass, key);
                    String expectedValue = (String) expectedValues.get(key);
                    if (expectedValue != null && actualValue.contains(expectedValue)) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * Order matters: null, then length, then hex check, then signature, then decryption, then the
     * version check, all before any rule runs. The 256 hex characters are the signature that
     * verifySignature and decryptResponse strip off. Lowercase hex is rejected.
     */
    private static CheckResult runRootCheck(String encryptedInput, Context context) {
        try {
            if (encryptedInput == null) {
                return new CheckResult(-4602);
            }
            if (encryptedInput.length() < 256) {
                return new CheckResult(-4603);
            }
            Pattern hexPattern = Pattern.compile("[0-9A-F]+");
            if (!hexPattern.matcher(encryptedInput).matches()) {
                return new CheckResult(-4604);
            }
            if (!verifySignature(encryptedInput)) {
                return new CheckResult(-4605);
            }
            UtilitiesSDKCryptoResponse decryptResult = decryptResponse(encryptedInput);
            if (decryptResult.getReturnCode() != 0) {
                return new CheckResult(-4605);
            }
            String decryptedXml = new String(decryptResult.getOutputData());
            // Rejects rule sets whose version is below 15. A value that is not numeric throws
            // NumberFormatException and ends in -4600.
            if (Integer.parseInt(evaluateXPath(decryptedXml, StringTable.decodeOffsetIndexShort())) < 15) {
                return new CheckResult(-4606);
            }
            if (hasSuspiciousStackTrace(decryptedXml)) {
                return new CheckResult(-4601);
            } else if (hasListedFile(decryptedXml)) {
                return new CheckResult(-4601);
            } else if (hasListedBuildTags(decryptedXml)) {
                return new CheckResult(-4601);
            } else if (context != null && hasMatchingLookupValue(decryptedXml, context)) {
                return new CheckResult(-4601);
            } else if (context != null && hasContainedLookupValue(decryptedXml, context)) {
                return new CheckResult(-4601);
            } else if (context != null && hasMatchingPackage(decryptedXml, context)) {
                return new CheckResult(-4601);
            } else if (hasSuspiciousFilePath(decryptedXml)) {
                return new CheckResult(-4601);
            } else if (hasSuspiciousCommand(decryptedXml)) {
                return new CheckResult(-4601);
            } else if (context != null && hasDangerousPermission(decryptedXml, context)) {
                return new CheckResult(-4601);
            } else if (hasMatchingEntryFile(decryptedXml, listNumericEntries())) {
                return new CheckResult(-4601);
            } else if (context != null && hasMagiskManager(context)) {
                return new CheckResult(-4601);
            } else {
                return new CheckResult(0);
            }
        } catch (XPathExpressionException e) {
            return new CheckResult(-4605);
        } catch (ParserConfigurationException e) {
            return new CheckResult(-4605);
        } catch (SAXException e) {
            return new CheckResult(-4605);
        } catch (IOException e) {
            return new CheckResult(-4605);
        } catch (InterruptedException e) {
            // The generic catch wraps the exception so that the caller can inspect it alongside
            // -4600.
            return new CheckResult(e, -4600);
        } catch (Exception e) {
            return new CheckResult(e, -4600);
        }
    }

    /**
     * For each listed path, strips "*" from the last segment and checks that file in the parent
     * directory. If the name ends with the suffix, it also tries variants numbered -1 to -10
     * before the suffix. The parent path is cut by the original segment length plus one, so a "*"
     * shifts the cut.
     */
    private static boolean hasListedFile(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List candidatePaths = queryTextValues(xml, StringTable.decodeXorIndexed());
        String suffix = StringTable.decodeOffset59();
        Iterator<?> iterator = candidatePaths.iterator();
        while (iterator.hasNext()) {
            String fullPath = (String) iterator.next();
            String[] parts = fullPath.split("\\/");
            String fileName = parts[parts.length - 1].replace("*", "");
            String parentPath = fullPath.substring(0, fullPath.length() - (fileName.length() + 1));
            File parentDir = new File(parentPath);
            if (parentDir.exists()) {
                if (new File(parentDir, fileName).exists()) {
                    return true;
                }
                // Also try numbered variants inserted before the suffix.
                if (fileName.endsWith(suffix)) {
                    for (int i = 1; i <= 10; i++) {
                        String numberedName = fileName.replace(suffix, "-" + i + suffix);
                        if (new File(parentDir, numberedName).exists()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasListedBuildTags(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Matches only when Build.TAGS equals a listed value exactly. A null Build.TAGS matches
        // only a null list entry.
        List tags = queryTextValues(xml, StringTable.decodeOffset17());
        return tags.contains(Build.TAGS);
    }

    private static UtilitiesSDKCryptoResponse decryptResponse(String encrypted) {
        UtilitiesSDKCryptoResponse keyResponse = StringUtils.encrypt(keyPart5, keyPart4);
        if (keyResponse.getReturnCode() != 0) {
            return keyResponse;
        }
        // Only the part after the signature is decrypted.
        String encryptedBody = encrypted.substring(256);
        return StringUtils.decrypt((byte) 3, (byte) 3, keyResponse.getOutputData(), keyPart6, StringUtils.hexToBytes(encryptedBody));
    }

    // The first 256 hex characters hold the signature over the rest of the input.
    private static boolean verifySignature(String encrypted) throws IOException {
        byte[] bodyBytes = StringUtils.hexToBytes(encrypted.substring(256));
        byte[] sigBytes = StringUtils.hexToBytes(encrypted.substring(0, 256));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(keyPart0);
        stream.write(keyPart1);
        stream.write(keyPart2);
        stream.write(keyPart3);
        AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(stream.toByteArray());
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(false, publicKey);
        signer.update(bodyBytes, 0, bodyBytes.length);
        return signer.verifySignature(sigBytes);
    }

    /**
     * Runs only the checks that need no Context.
     */
    public static CheckResult checkRoot(String encrypted) {
        return runRootCheck(encrypted, null);
    }
}
