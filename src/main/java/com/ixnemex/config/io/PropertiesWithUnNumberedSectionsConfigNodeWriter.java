/*
 * Parses sectioned properties in which the same section header may repeat, giving each repetition
 * its own numbered node. It swaps the Section state for UnNumberedSection through stateMap. When a
 * header's last dotted part is not a non-negative integer, a per-name counter is appended, so
 * three "[section1]" headers become the sections section1.0, section1.1 and section1.2. Keys under
 * each of those headers land in separate subtrees.
 */
package com.ixnemex.config.io;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.SimpleConfigNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Properties file writer that handles unnumbered sections.  If you
 * encounter something like:
 * <code>
 * [sections]
 * [section1]
 * ...
 * [section1]
 * ...
 * [section1]
 * ...
 * </code>
 * Then you should use this.
 *
 */
public class PropertiesWithUnNumberedSectionsConfigNodeWriter
                                        extends PropertiesWithSectionsConfigNodeWriter
{

  /**
   * A map of the counters for each section value
   */
  private Map<String, Integer> myCounters = new HashMap<String, Integer>();

  /**
   * The unnumbered section state
   *
   */
  protected class UnNumberedSection implements State
  {

    public UnNumberedSection ()
    {
    }

    StringBuffer buf = new StringBuffer();

    /**
     * @see com.ixnemex.config.io.PropertiesConfigNodeWriter.State#process(char)
     */
    @Override
    public State process (char c) throws IOException,
                                 ConfigNodeDecodingException
    {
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
        // A header whose last part is already a non-negative integer, such as "a.3", is kept as
        // written and advances no counter; an empty header stays empty.
        String tmp = buf.toString().trim();
        List<String> nodes = Arrays.asList(tmp.trim().split("\\."));
        if (nodes != null)
        {
          String lastNodeName = nodes.get(nodes.size() - 1);
          if (lastNodeName != null
            && !lastNodeName.isEmpty()
            && !isNonNegativeInteger(lastNodeName))
          {
            // The counter is keyed by the whole trimmed header, so "a.b" and "b" are numbered
            // independently.
            Integer counter = getCounter(tmp);
            tmp += "." + counter;
          }
        }
        section = tmp;
        return newState(Comment.class);
      } else
      {
        buf.append(c);
        return this;
      }
    }

    /**
     * Integer.parseInt also accepts a leading '+' and leading zeros, so "+2" and "007" count as
     * already numbered; digit strings beyond int range do not.
     */
    private boolean isNonNegativeInteger(String str)
    {
        try
        {
          int integer = Integer.parseInt(str);
          if(integer >= 0)
            return true;
          else
            return false;
        }
        catch (NumberFormatException nfe)
        {
          return false;
        }
    }

  }

  /**
   * Returns 0 the first time a name is seen and one more than the previous result after that; the
   * counts last for the life of this writer.
   */
  private Integer getCounter(String name)
  {
    Integer counter;

    if (myCounters.containsKey(name))
    {
      counter = myCounters.get(name);
      counter++;
    }
    else
    {
      counter = new Integer(0);
    }

    myCounters.put(name, new Integer(counter));

    return counter;
  }

  public PropertiesWithUnNumberedSectionsConfigNodeWriter(ConfigNode initial)
  {
    super(initial);
    // The Initial entry repeats the mapping the section constructor already made, and the state
    // built there already uses it. Only the Section entry is new: the section Initial's
    // newState(Section.class) call now yields UnNumberedSection.
    stateMap.put(PropertiesConfigNodeWriter.Initial.class,
                 PropertiesWithSectionsConfigNodeWriter.Initial.class);
    stateMap.put(PropertiesWithSectionsConfigNodeWriter.Section.class,
                 PropertiesWithUnNumberedSectionsConfigNodeWriter.UnNumberedSection.class);
  }

  public PropertiesWithUnNumberedSectionsConfigNodeWriter()
  {
    this(new SimpleConfigNode());
  }

}
