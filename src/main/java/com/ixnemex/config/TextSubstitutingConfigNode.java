package com.ixnemex.config;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A ConfigNode implementation that decorates the string values of
 * another ConfigNode with substitutions from other keys, using the
 * form ${key}.  Metadata can be read through it but not set.
 *
 */
public class TextSubstitutingConfigNode extends ConfigNode
                                        implements HasInner, HasMetadata
{

  /**
   * The decorated ConfigNode
   */
  private final ConfigNode inner;

  /**
   * The substituter
   */
  private final Function<String, String> substituter;

  /**
   * The parent node, if it's another TextSubstitutingConfigNode
   */
  private TextSubstitutingConfigNode parent;

  /**
   * The pattern a key name should match
   */
  private final static String keyPattern = "([\\w\\.\\-\\_]+)";

  /**
   * Construct a TextSubstitutingConfigNode
   * @param inner the node to decorate
   * @param substituter A function that gets a key name, and returns a
   * substitution for that key, or null if it's not found.  Note that the
   * function can be a more complex thing than just accessing a map, so if
   * you have a node hierarchy whose toString() expands to something like:
   * <pre>
   * key=${value}
   *   value=${other}
   *   other=4
   *   ignored=${ignore}
   *   ignore=6
   * </pre>
   * The function needs to be smart enough to do the "right thing".  In
   * this example, if it ONLY put the values in a hashmap, it would only
   * recognize the containership structure for the value "4" and expand it
   * to:
   * <pre>
   * key=4
   *   value=${other}
   *   other=4
   *   ignored=${ignore}
   *   ignore=6
   * </pre>
   * This is because the "other" value appears at the "top level" of the
   * ConfigNode, while the value "6" actually appears as a child of
   * "ignored".  So, if you were defining this function, it would be nice
   * to be able to expand ${ignore} -> 6, and that's it.
   */
  public TextSubstitutingConfigNode (ConfigNode inner,
                       Function<String, String> substituter)
  {
    // Case sensitivity follows the decorated node, so key lookups behave the same through the
    // wrapper.
    super(inner.isCaseSensitive());
    this.inner = inner;
    this.substituter = substituter;
  }

  @Override
  public ConfigNode getInner()
  {
    return inner;
  }

  @Override
  public List<ConfigNode> children()
  {
    // Each child is wrapped with this node as its parent, so substitution applies at every depth
    // and getParent() returns this wrapper.
    return inner.children().stream().map(this::newInstance)
        .collect(Collectors.toList());

  }

  @Override
  public ConfigNode get(String key)
  {
    ConfigNode n = inner.get(key);
    if (n != null)
    {
      return newInstance(n);
    }
    return null;
  }

  @Override
  public String getKey()
  {
    return inner.getKey();
  }

  /**
   * A parent recorded by newInstance, put or setParent wins. Otherwise the inner parent is wrapped
   * anew on each call, so repeated calls give different objects.
   */
  @Override
  public ConfigNode getParent()
  {
    if (parent != null)
    {
      return parent;
    }
    ConfigNode p = inner.getParent();
    if (p != null)
    {
      return new TextSubstitutingConfigNode(p, substituter);
    }
    return null;
  }

  /**
   * The pattern for a reference
   */
  private static final Pattern referencePattern
      = Pattern.compile("(\\$\\{)" + keyPattern + "(\\})");

  /**
   * appendReplacement treats backslash and '$' as special, so substituted text is escaped to stay
   * literal, e.g. "a$1" becomes "a\$1". Backslashes go first, or the backslashes added before '$'
   * would be doubled.
   */
  private String escape(String str)
  {
    String rv = str.replaceAll("\\\\", "\\\\\\\\");
    rv = rv.replaceAll("\\$", "\\\\\\$");
    return rv;
  }

  /**
   * A reference whose substituter returns null is not appended, so appendTail or the next
   * appendReplacement copies it unchanged. Substituted text is not rescanned. With a->"1" and b
   * unknown, "${a}-${b}" gives "1-${b}".
   */
  private String substituteReference(String value)
  {
    StringBuffer result = new StringBuffer();
    Matcher matcher = referencePattern.matcher(value);
    while (matcher.find())
    {
      String key = matcher.group(2);
      String s = substituter.apply(key);
      if (s != null)
      {
        matcher.appendReplacement(result, escape(s));
      }
    }
    matcher.appendTail(result);
    return result.toString();
  }

  @Override
  public String getString()
  {
    String s = inner.getString();
    if (s != null)
    {
      return substituteReference(s);
    }
    return null;
  }

  @Override
  public List<String> keys()
  {
    return inner.keys();
  }

  /**
   * Records this wrapper as the parent so getParent() needs no lookup through the inner node.
   */
  private TextSubstitutingConfigNode newInstance (ConfigNode inner)
  {
    TextSubstitutingConfigNode tscn = new TextSubstitutingConfigNode(inner,
        substituter);
    tscn.parent = this;
    return tscn;
  }

  protected ConfigNode newInstance(String key, String value)
  {
    return newInstance(inner.newInstance(key, value));
  }

  /**
   * The inner node only ever receives undecorated nodes; a wrapper passed in is unwrapped after
   * its parent is set to this.
   */
  @Override
  public void put(ConfigNode node)
  {
    if (node instanceof TextSubstitutingConfigNode)
    {
      TextSubstitutingConfigNode tscn
          = (TextSubstitutingConfigNode) node;
      tscn.parent = this;
      node = tscn.inner;
    }
    inner.put(node);
  }

  @Override
  public ConfigNode remove(String key) throws NoSuchElementException
  {
    ConfigNode old = inner.remove(key);
    if (old != null)
    {
      // The returned wrapper has no recorded parent; getParent() falls back to the inner node's
      // parent.
      return new TextSubstitutingConfigNode(old, substituter);
    }
    return null;
  }

  @Override
  public void setParent(ConfigNode node)
  {
    // As in put, the inner tree keeps undecorated nodes while the wrapper remembers the decorated
    // parent.
    if (node instanceof TextSubstitutingConfigNode)
    {
      TextSubstitutingConfigNode tscn
          = (TextSubstitutingConfigNode) node;
      parent = tscn;
      node = tscn.inner;
    }
    inner.setParent(node);
  }

  @Override
  public void setString(String s)
  {
    inner.setString(s);
  }

  @Override
  public String toString()
  {
    return "SUBSTITUTIONS: " + substituter.toString()
        + "\n" + inner.toString();
  }

  @Override
  public Object getMeta(String property)
  {
    // Null when the inner node holds no metadata.
    if (!(getInner() instanceof HasMetadata))
    {
      return null;
    }
    return ((HasMetadata) getInner()).getMeta(property);
  }

  @Override
  public void setMeta(String property, Object value)
  {
    // Always throws; metadata is read-only through this decorator.
    throw new IllegalArgumentException("Can't set metadata on "
        + "TextSubstitutingConfigNode");
  }

}
