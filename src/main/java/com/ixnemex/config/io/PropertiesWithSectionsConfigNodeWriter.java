/*
 * Extends the properties parser with [name] section headers: a header line sets the current
 * section, and every later key is stored under that name prefixed to the key's dotted path. It
 * replaces the base Initial and Value states through stateMap and adds a Section state, so the
 * inherited Key, Comment and line-end states route into the replacements unchanged. For example,
 * "[mysection]" followed by "group.subgroup=550" stores 550 at mysection → group → subgroup.
 */
package com.ixnemex.config.io;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.SimpleConfigNode;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * A PropertiesConfigNodeWriter that handles sectioned .properties files
 * <p/>
 * Example:
 * <code>
 * ;testconfig.properties
 * [mysection]
 * testKey=testValue
 * group.subgroup=550
 * group.othergroup=600
 * </code>
 * <code>
 * PropertiesWithSectionsConfigNodeWriter pinw
 *     = new PropertiesWithSectionsConfigNodeWriter();
 * pinw.write("[mysection]\n
 *            testKey=testValue\n
 *            group.subgroup=550\n
 *            group.othergroup=600\n");
 * ConfigNode n = pinw.getConfigNode();
 * </code>
 *
 */
public class PropertiesWithSectionsConfigNodeWriter
                                        extends PropertiesConfigNodeWriter
{

  /**
   * Current section name. It is empty until the first header, so earlier keys are stored
   * unprefixed, and it persists until the next header.
   */
  String section = "";

  /**
   * The initial state
   */
  protected class Initial implements State
  {

    public Initial ()
    {
    }

    @Override
    public State process(char c) throws IOException,  ConfigNodeDecodingException
    {
      if (c == '\n')
      {
        return newState(NewLine.class);
      } else if (c == '\r')
      {
        return newState(CarriageReturn.class);
      } else if (c == myCommentChar)
      {
        return newState(Comment.class);
      } else if (c == '[')
      {
        // '[' only opens a header at the start of a line; inside a key or value it is ordinary
        // text.
        return newState(Section.class);
      }
      else
      {
        State newState = newState(Key.class);
        return newState.process(c);
      }
    }

  }

  /**
   * The section state
   *
   */
  protected class Section implements State
  {

    public Section ()
    {
    }

    StringBuffer buf = new StringBuffer();

    /**
     * @see com.ixnemex.config.io.PropertiesConfigNodeWriter.State#process(char)
     */
    @Override
    public State process (char c) throws IOException,  ConfigNodeDecodingException
    {
      // A line end before ']' raises an IOException that passes straight out of write, since write
      // only wraps ConfigNodeDecodingException.
      if (c == '\n')
      {
        throw new IOException("Section header not properly terminated");
      }
      else if (c == '\r')
      {
        throw new IOException("Section header not properly terminated");
      }
      else if (c == ']')
      {
        // The name is trimmed, and switching to Comment ignores anything after ']' on the same
        // line.
        section = buf.toString().trim();
        return newState(Comment.class);
      } else
      {
        buf.append(c);
        return this;
      }
    }

  }

  /**
   * The value state
   *
   */
  protected class Value implements State
  {

    public Value ()
    {
    }

    Writer myInner = new StringWriter();

    /**
     * @see com.ixnemex.config.io.PropertiesConfigNodeWriter.State#process(char)
     */
    @Override
    public State process(char c) throws ConfigNodeDecodingException, IOException
    {
      if (c == '\r' || c == '\n')
      {
        value = myInner.toString();
        // Section and key are joined before splitting, so section "s" with key "a.b" gives the
        // path s → a → b.
        String k = (section.length() > 0 ? section + "." : "") + key;
        ConfigNode n = configNode.getOrCreateNode(Arrays.asList(k.trim().split("\\."))); 
        n.setString(value.trim());
        setFileLine(n);
        key = null;
        value = null;
        // Both terminators lead to CarriageReturn, which treats a following \n, \r or content
        // character the same way NewLine would.
        return newState(CarriageReturn.class);
      }
      else if (c == '\n')
      {
        return newState(NewLine.class);
      } else
      {
        myInner.write(c);
        return this;
      }
    }

  }

  public PropertiesWithSectionsConfigNodeWriter(ConfigNode initial)
  {
    super(initial);
    // The super constructor already built a base Initial, so after Initial and Value are remapped
    // the current state is rebuilt to pick up the section-aware Initial.
    stateMap.put(PropertiesConfigNodeWriter.Initial.class,
                 Initial.class);
    stateMap.put(PropertiesConfigNodeWriter.Value.class, PropertiesWithSectionsConfigNodeWriter.Value.class);
    stateMap.put(Section.class, Section.class);
    state = newState(PropertiesConfigNodeWriter.Initial.class);

  }

  public PropertiesWithSectionsConfigNodeWriter()
  {
    this(new SimpleConfigNode());
  }

}
