/*
 * Parses properties-style text written to it into a ConfigNode tree, one character at a time,
 * through a state machine. Each State handles one character and returns the state for the next;
 * some states hand the same character on to a fresh state. Key and Value share the writer's key
 * and value fields, and each completed key=value line is stored at the dotted path of its key
 * under configNode. States are never created directly: newState looks the requested class up in
 * stateMap and builds the mapped class by reflection, which lets subclasses swap single states.
 * getConfigNode must be called after writing so that a final line with no terminator is committed.
 */
package com.ixnemex.config.io;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.HasMetadata;
import com.ixnemex.config.SimpleConfigNode;
import com.ixnemex.io.FileLineListener;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A writer that can create a ConfigNode from a config file.
 * <p/>
 * Example:
 * <pre>
 * ;testconfig.properties
 * testKey=testValue
 * group.subgroup=550
 * group.othergroup=600
 * </pre>
 * <code>
 * PropertiesConfigNodeWriter pinw = new PropertiesConfigNodeWriter();
 * pinw.write("testKey=testValue\ngroup.subgroup=550\ngroup.othergroup=600\n");
 * ConfigNode n = pinw.getConfigNode();
 * </code>
 *
 */
public class PropertiesConfigNodeWriter extends Writer
                                        implements FileLineListener
{

  /**
   * Debug logging
   */
  Logger log = Logger.getLogger(getClass().getName());


  /**
   * The character designating a comment
   */
  char myCommentChar = ';';

  /**
   * Checked parse failure declared by every state; write wraps it in an IOException so callers
   * only deal with the Writer's exception type.
   */
  class ConfigNodeDecodingException extends Exception
  {

    /**
     * Serial version
     */
    private static final long serialVersionUID = 1L;

  }

  /**
   * State interface
   *
   */
  protected interface State
  {
    public State process (char c) throws ConfigNodeDecodingException, IOException;
  }

  /**
   * The initial state
   */
  protected class Initial implements State
  {

    public Initial ()
    {
    }

    /**
     * Starts each line. Line terminators and the comment character are consumed here; any other
     * character begins a key, so it is passed on to the new Key state rather than dropped.
     */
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
      } else
      {
        State newState = newState(Key.class);
        return newState.process(c);
      }
    }

  }

  /**
   * The comment state
   */
  protected class Comment implements State
  {

    public Comment ()
    {
    }

    /**
     * @see com.ixnemex.config.io.PropertiesConfigNodeWriter.State#process(char)
     */
    @Override
    public State process(char c)
    {
      // Swallows everything up to the line end. A comment is only recognized when the comment
      // character is the first character of a line, because Key and Value treat it as ordinary
      // text.
      if (c == '\n')
      {
        return newState(NewLine.class);
      }
      else if (c == '\r')
      {
        return newState(CarriageReturn.class);
      }
      return this;
    }

  }

  /**
   * The key state
   *
   */
  protected class Key implements State
  {

    public Key ()
    {
    }

    StringBuffer myKey = new StringBuffer();

    /**
     * @see com.ixnemex.config.io.PropertiesConfigNodeWriter.State#process(char)
     */
    @Override
    public State process (char c) throws IOException,  ConfigNodeDecodingException
    {
      // Collects raw key characters up to the first '='; any later '=' on the same line becomes
      // part of the value. The key is kept untrimmed here and is trimmed when the value is stored.
      if (c == '=')
      {
        key = myKey.toString();
        return newState(Value.class);
      }
      else if (c == '\n')
      {
        // The terminating newline is consumed by this transition, so ErrorState only logs once the
        // next character arrives.
        error = "Non-comment line \"" + myKey + "\" contained no \"=\"."
            + " Is comment char correct?";
        return newState(ErrorState.class);
      }
      else if (c == '\r')
      {
        error = "Non-comment line \"" + myKey + "\" contained no \"=\"."
            + " Is comment char correct?";
        return newState(ErrorState.class);
      } else
      {
        myKey.append(c);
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
      // On a line terminator the text gathered so far is committed before the transition below.
      // For example, "group.subgroup = 550 " stores 550 at the path group → subgroup. The key and
      // the value are each trimmed as a whole, but the individual dotted parts are not.
      if (c == '\r' || c == '\n')
      {
        value = myInner.toString();
        ConfigNode cn = configNode.getOrCreateNode(Arrays.asList(key.trim().split("\\.")));
        setFileLine(cn);
        cn.setString(value.trim());
        // Clearing key and value tells getConfigNode that no line is pending.
        key = null;
        value = null;
      }
      if (c == '\r')
      {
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

  /**
   * Set the file and line on this ConfigNode if it implements HasMetadata
   * @param cn The node to be decorated if it's a HasMetadata
   */
  protected void setFileLine(ConfigNode cn)
  {
    // Records the last position reported through fileLineChanged, storing the line as one less
    // than the reported number. Nodes that don't implement HasMetadata are left unchanged.
    if (cn instanceof HasMetadata)
    {
      if (file != null)
      {
        ((HasMetadata)cn).setMeta("file", file);
      }
      if (line != null)
      {
        ((HasMetadata)cn).setMeta("line",
                      new Integer(line.intValue() - 1));
      }
    }
  }

  /**
   * The carriage return state
   */
  protected class CarriageReturn implements State
  {

    public CarriageReturn ()
    {
    }

    @Override
    public State process(char c) throws ConfigNodeDecodingException, IOException
    {
      // A \n right after \r is folded into the same line end, so \r\n counts as one terminator;
      // any other character starts a new line and is processed again by Initial.
      if (c == '\n')
      {
        return newState(NewLine.class);
      }
      else if (c == '\r')
      {
        return this;
      }
      else
      {
        State newState = newState(Initial.class);
        return newState.process(c);
      }
    }

  }

  /**
   * The empty line state
   *
   */
  protected class NewLine implements State
  {

    public NewLine ()
    {
    }

    @Override
    public State process(char c) throws ConfigNodeDecodingException, IOException
    {
      // Runs of blank lines keep this state; the first content character is handed to Initial.
      if (c == '\n')
      {
        return this;
      }
      else if (c == '\r')
      {
        return newState(CarriageReturn.class);
      }
      else
      {
        return newState(Initial.class).process(c);
      }
    }

  }

  protected class ErrorState implements State
  {

    public ErrorState ()
    {
    }

    @Override
    public State process(char c) throws ConfigNodeDecodingException, IOException
    {
      // Logs the pending message on the first character after the bad line, then processes that
      // character as the start of a new line. The error field is not reset, but Key overwrites it
      // before each move into this state.
      if (error != null)
      {
        log.log(Level.WARNING, error);
      }
      else
      {
        log.log(Level.WARNING, "Error parsing config");
      }
      return newState(Initial.class).process(c);
    }

  }

  protected State state;

  protected String key;

  protected String value;

  protected ConfigNode configNode;

  /**
   * Maps a requested state class to the class that is actually instantiated; this constructor maps
   * each state to itself, and subclasses overwrite entries to substitute their own states.
   */
  protected Map<Class<?>, Class<?>> stateMap = new HashMap<Class<?>, Class<?>>();

  public String error;

  /**
   * Last position reported through fileLineChanged; both stay null until it is called.
   */
  protected Integer line;
  protected File file;

  /**
   * Construct the PropertiesConfigNodeWriter
   * @param initial The ConfigNode to add the ConfigNodes to on the way
   */
  public PropertiesConfigNodeWriter(ConfigNode initial)
  {
    stateMap.put(Initial.class, Initial.class);
    stateMap.put(Key.class, Key.class);
    stateMap.put(Value.class, Value.class);
    stateMap.put(Comment.class, Comment.class);
    stateMap.put(CarriageReturn.class, CarriageReturn.class);
    stateMap.put(NewLine.class, NewLine.class);
    stateMap.put(ErrorState.class, ErrorState.class);
    // Initial is created through newState like every other state, so a subclass that remaps
    // Initial must rebuild this state after its own mapping.
    state = newState(Initial.class);
    configNode = initial;
  }

  protected State newState(Class<?> c)
  {
    try
    {
      // Uses the first public constructor, passing this as the enclosing instance, because each
      // state is a non-static inner class whose only constructor takes no explicit argument. A
      // class missing from stateMap, or any reflection failure, ends in an unchecked
      // RuntimeException.
      return (State) stateMap.get(c).getConstructors()[0].newInstance(this);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Construct the PropertiesConfigNodeWriter
   */
  public PropertiesConfigNodeWriter()
  {
    this(new SimpleConfigNode());
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    try
    {
      for (int i = off; i < off + len; i++)
      {
        // Each character goes through exactly one state transition, so a line may span any number
        // of write calls.
        state = state.process(cbuf[i]);
      }
    }
    catch (ConfigNodeDecodingException e)
    {
      IOException x = new IOException();
      x.initCause(e);
      throw x;
    }
  }

  @Override
  public void flush() throws IOException
  {
  }

  /**
   * @see java.io.Writer#close()
   */
  @Override
  public void close() throws IOException
  {
  }

  /**
   * Returns the generated config node.  NOTE - may be a SimpleConfigNode!
   * @return
   */
  public ConfigNode getConfigNode()
  {
    // A pending key or value means the last line had no terminator, and a pending ErrorState has
    // not logged yet; writing '\n' completes either one. A key that has not reached its '=' leaves
    // key null, so its text is not stored.
    if (key != null || value != null || state instanceof ErrorState)
    {
      try
      {
        write('\n');
      } catch (IOException e)
      {
        // should be impossible - the underlying write method can't throw
        // exceptions
      }
    }
    return configNode;
  }

  /**
   * Sets the comment character
   */
  public void setCommentChar(char commentChar)
  {
    myCommentChar = commentChar;
  }

  @Override
  public void fileLineChanged(File f, int line)
  {
    file = f;
    this.line = new Integer(line);
  }

}
