/*
 * Holds the configuration that Pkcs11KeyStore.engineLoad receives: the library name, slot choice
 * by id or token label, key label filters, entry kinds, alias style and the error codes that make
 * the key store finalize and reload the library. Filters given as strings are compiled to
 * case-insensitive regular expressions, where a run of letters or digits followed by '*' gains
 * '.*'. matchingSlotIds chooses the slots, and when no token labels were set it stores the labels
 * of the chosen tokens, so later calls select by label. acceptObject tests a single token object
 * against the key label patterns.
 */
package com.ixnemex.security.store;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeString;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.TokenInfo;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Pkcs11LoadStoreParameters implements KeyStore.LoadStoreParameter {
    
    // PKCS#11 return codes 0x30 (CKR_DEVICE_ERROR) and 0x101 (CKR_USER_NOT_LOGGED_IN)
    private static final List<Integer>
        defaultReinitializeDeviceOnErrors = Arrays.asList(Pkcs11.CKR_DEVICE_ERROR, Pkcs11.CKR_USER_NOT_LOGGED_IN);
    
    private String libraryName;
    private KeyStore.ProtectionParameter protectionParameter;
    private List<Integer> slotIds;
    private boolean checkAllTokenLabels;
    private List<Pattern> tokenLabels;
    private List<Pattern> keyLabels;
    private boolean publicKeyEntries;
    private boolean secretKeyEntries;
    private AliasType aliasType;
    /**
     * A null list disables device reinitialization, because the key store checks this value for
     * null.
     */
    private List<Integer> reinitializeDeviceOnErrors =
        defaultReinitializeDeviceOnErrors;
    
    /**
     * Requires a full match by any one pattern; a null label never matches.
     */
    protected boolean acceptLabel(List<Pattern> filter, String label) {
        if (label != null) {
            for (Pattern f : filter) {
                if (f.matcher(label).matches()) return true;
            }
        }
        return false;
    }
    
    /**
     * With no key label filter every object passes; otherwise the object's label attribute is
     * read, and a read failure propagates.
     */
    public boolean acceptObject(ObjectHandle obj) throws Pkcs11Exception {
        if (keyLabels == null) return true;
        // 3 is CKA_LABEL
        AttributeString aLabel = new AttributeString(Attribute.CKA_LABEL);
        Attribute[] attrs = new Attribute[] {aLabel};
        obj.getAttributeValue(attrs);
        if (acceptLabel(keyLabels, aLabel.getString())) return true;
        return false;
    }
    
    /**
     * LITERAL makes each token label match only itself, ignoring case. Tokens whose info cannot be
     * read are skipped, so the list can be shorter than slots, and a null or empty slot array
     * gives null.
     */
    protected List<Pattern> createLabels(Pkcs11 p11, int[] slots) {
        List<Pattern> tokens = null;
        if (slots != null && slots.length != 0) {
            tokens = new ArrayList<>(slots.length);
            TokenInfo ti = new TokenInfo(p11);
            for (int id : slots) {
                try {
                    ti.get(id);
                    String label = ti.label();
                    Pattern p = Pattern.compile(label,
                        Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    tokens.add(p);
                }
                catch (Pkcs11Exception e) {}
            }
        }
        return tokens;
    }
    
    private static final Pattern theSimplifiedPattern =
        Pattern.compile("([a-zA-Z0-9]+)\\*");
    
    /**
     * A leading '*' gets a '.' prefix so that it compiles. For example, "*sign" becomes ".*sign",
     * "abc*" becomes "abc.*" and "ab*cd*" becomes "ab.*cd.*"; other regex syntax passes through
     * unchanged. A null or empty filter gives null.
     */
    protected Pattern createPattern(String filter) {
        Pattern p = null;
        if (filter != null && !filter.isEmpty()) {
            if (filter.startsWith("*")) filter = '.' + filter;
            filter = theSimplifiedPattern.matcher(filter).replaceAll("$1.*");
            p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
        }
        return p;
    }
    
    /**
     * Null or empty input gives null, meaning no filter, rather than an empty list that would
     * reject everything.
     */
    protected List<Pattern> getLabelPatterns(List<String> labels) {
        List<Pattern> patterns = null;
        if (labels != null && !labels.isEmpty()) {
            patterns = new ArrayList<>(labels.size());
            for (String label : labels) {
                Pattern p = createPattern(label);
                if (p != null) patterns.add(p);
            }
        }
        return patterns;
    }
    
    /**
     * Token labels take precedence over slot ids, and with neither, every slot the library reports
     * is returned. The argument to getSlots states whether label filtering is active. Matching
     * slots keep the library's order, and an empty match throws. For example, slotIds [2] with
     * reported slots [0, 1, 2] gives [2], and slot 2's token label then becomes the stored filter.
     */
    public int[] matchingSlotIds(Pkcs11 p11) throws Pkcs11Exception {
        List<Integer> slotList = null;
        int[] slots = p11.getSlots(tokenLabels != null);
        if (tokenLabels != null) {
            slotList = new ArrayList<>();
            TokenInfo ti = new TokenInfo(p11);
            for (int id : slots) {
                try {
                    ti.get(id);
                    if (acceptLabel(tokenLabels, ti.label())) {
                        slotList.add(id);
                    }
                }
                catch (Pkcs11Exception e) {
                    // Any other error skips only that slot, and the scan goes on.
                    int code = e.getCode();
                    // 48 is CKR_DEVICE_ERROR
                    if (!isCheckAllTokenLabels()
                        && code == Pkcs11.CKR_DEVICE_ERROR) {
                        break;
                    }
                }
            }
            if (slotList.isEmpty()) {
                throw new Pkcs11Exception("Cannot find token label(s): " +
                    tokenLabels);
            }
        } else if (slotIds != null) {
            slotList = new ArrayList<>();
            for (int id : slots) {
                if (slotIds.contains(id)) { 
                    slotList.add(id);
                }
            }
            if (slotList.isEmpty()) {
                throw new Pkcs11Exception("Cannot find slot id(s): " +
                    slotIds);
            }
        }
        if (slotList != null) {
            slots = new int[slotList.size()];
            for (int i=0; i<slots.length; ++i) {
                slots[i] = slotList.get(i);
            }
        }
        if (tokenLabels == null) {
            tokenLabels = createLabels(p11, slots);
        }
        return slots;
    }
    
    public boolean isCheckAllTokenLabels() {
        return checkAllTokenLabels;
    }
    
    public void setCheckAllTokenLabels(boolean checkAllTokenLabels) {
        this.checkAllTokenLabels = checkAllTokenLabels;
    }
    
    /**
     * Only "true", in any case, enables the setting; null or any other text disables it.
     */
    public void setCheckAllTokenLabels(String checkAllTokenLabels) {
        setCheckAllTokenLabels("true".equalsIgnoreCase(checkAllTokenLabels));
    }
    
    public void setKeyLabels(List<String> keyLabels) {
        this.keyLabels = getLabelPatterns(keyLabels);
    }
    
    public String getLibraryName() {
        return libraryName;
    }
    
    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }
    
    public void setProtectionParameter(
        KeyStore.ProtectionParameter protectionParameter) {
        this.protectionParameter = protectionParameter;
    }
    
    public boolean isPublicKeyEntries() {
        return publicKeyEntries;
    }
    
    public void setPublicKeyEntries(boolean publicKeyEntries) {
       this.publicKeyEntries = publicKeyEntries;
    }
    
    public List<Integer> getReinitializeDeviceOnErrors() {
        return reinitializeDeviceOnErrors;
    }
    
    /**
     * A null or empty list disables reinitialization.
     */
    public void setReinitializeDeviceOnErrors(List<Integer> errors) {
        reinitializeDeviceOnErrors = errors != null && !errors.isEmpty()
            ? errors : null;
    }
    
    /**
     * Words are split on commas, spaces and tabs, and a 0x or 0X prefix means hex, so "0x10 20"
     * gives [16, 20]. A null string leaves the list unchanged, an empty string disables it, and an
     * unparsable word throws NumberFormatException.
     */
    public void setReinitializeDeviceOnErrors(String errors)
        throws NumberFormatException {
        if (errors != null) {
            if (errors.isEmpty()) {
                reinitializeDeviceOnErrors = null;
            } else {
                String[] words = errors.split("[, \t]+");
                List<Integer> ints = new ArrayList<>(words.length);
                for (String s : words) {
                    ints.add(!s.startsWith("0x") && !s.startsWith("0X")
                        ? Integer.parseInt(s)
                        : Integer.parseInt(s.substring(2), 16));
                }
                setReinitializeDeviceOnErrors(ints);
            }
        }
    }
    
    public boolean isSecretKeyEntries() {
        return secretKeyEntries;
    }
    
    public void setSecretKeyEntries(boolean secretKeyEntries) {
        this.secretKeyEntries = secretKeyEntries;
    }

    public void setSlotIds(List<Integer> slotIds) {
        // An empty list is stored as null, so no slot-id filter applies.
        this.slotIds = slotIds != null && !slotIds.isEmpty() ? slotIds : null;
     }
    
    public void setTokenLabels(List<String> tokenLabels) {
        this.tokenLabels = getLabelPatterns(tokenLabels);
    }
    
    public void setAliasType(AliasType aliasType) {
        this.aliasType = aliasType;
    }
    
    /**
     * Falls back to LABEL_AND_SERIAL_NUMBER when no alias type was set.
     */
    public AliasType getAliasType() {
        if (aliasType == null) return AliasType.LABEL_AND_SERIAL_NUMBER;
        return aliasType;
    }
    
    public static enum AliasType {
        LABEL_AND_SERIAL_NUMBER, LABEL_ONLY;
    }
}
