package com.ixnemex.util.config.tree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Store and build logic on top of ConfigNode.
 * This logic need to be separated from node, so that leaf node alone is
 * more easy to handle.
 *
 */
public class ConfigNodeUtil {

    /**
     * Return full key of given node.
     * 
     * @param n
     * @return a non-null string.
     */
    public static String getFullKey(ConfigNode n) {
        return getRelativeKey(null, n);
    }

    /**
     * Retrieve the key of name at its relative position under given
     * root node.
     * @param root the root of the search
     * @param n node to derive the name from.
     * @return key name 
     */
    public static String getRelativeKey(ConfigNode root, ConfigNode n) {
        // Stops before root, compared by identity; a null root walks to the top. Null keys add
        // empty segments and one outer dot is trimmed at each end: c under b under a under a
        // null-keyed root gives ".a.b.c." then "a.b.c".
        String result = "";
        while (n != null && n != root) {
            result = (n.getKey() == null ? "" : n.getKey()) + "." + result;
            n = n.getParent();
        }
        if(result.startsWith("."))
            result = result.substring(1);
        if(result.endsWith("."))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    public static java.util.List<String> listFullKeys(ConfigNode n) {
        return n.children().stream().map(ConfigNodeUtil::getFullKey).collect(Collectors.toList());
    }
    
    /**
     * Return the keys of all descendants of a node that have a non-null
     * value, prefixed with the given path.
     * 
     * @param cn
     * @param path
     * @return
     */
    public static Set<String> getDescendantKeySetOf(ConfigNode cn, String path) {
        // path must not be null. Only valued nodes are listed: path "x" over a.b=1 gives "x.a.b".
        Set<String>result = new HashSet<>();
        for(ConfigNode child: cn.children()) {
            result.addAll(getDescendantKeySetOf(child, (path.equals("") ? "":(path + ".")) + child.getKey()));
            if(child.getValueObject() != null)
                result.add((path.equals("") ? "":(path + ".")) + child.getKey());
        }
        return result;
    }
 
    public static ConfigNode getMandatoryNode(ConfigNode n, String keys) throws NoSuchFieldException {
        ConfigNode returnVal = n.getNode(keys);
        if (returnVal == null) {
            // For a root the full key is empty, so the message starts with a dot.
            throw new NoSuchFieldException(getFullKey(n) + "." + keys);
        }
        return returnVal;
    }
}
