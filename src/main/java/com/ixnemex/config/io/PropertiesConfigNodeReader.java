/*
 * Turns a ConfigNode tree into properties-file text through the Reader interface, with one
 * key=value line for each node that has a string value. The outer reader first emits its own
 * node's line through a SingleNodeReader. It then walks the children in order, building a nested
 * PropertiesConfigNodeReader for each one and streaming from it until it runs dry, so a parent's
 * line comes before its children's lines. Keys are dotted paths: each child receives its parent's
 * prefix plus the parent's key, so a root keyed "a" with a child "b" holding "1" yields the line
 * a.b=1. Both readers peek one character ahead through a PushbackReader to find out when the
 * current piece is used up.
 */
package com.ixnemex.config.io;

import com.ixnemex.config.ConfigNode;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

/**
 * A reader that reads in a config node, and returns a properties file
 * containing all of the specified nodes.
 *
 */
public class PropertiesConfigNodeReader extends Reader
{

  /**
   * The reader for this node
   */
  Reader innerReader;

  /**
   * The key prefix of this node
   */
  String prefix;

  /**
   * The config node itself
   */
  ConfigNode config;

  /**
   * The children still to be read
   */
  Iterator<ConfigNode> children;

  /**
   * The class that produces the key=value line of a single node
   *
   */
  static class SingleNodeReader extends Reader
  {

    /**
     * The inner reader
     */
    protected Reader myInnerReader;

    /**
     * The key state
     */
    protected static final int theKey = 0;

    /**
     * The equals state
     */
    protected static final int theEquals = 2;

    /**
     * The value
     */
    protected static final int theValue = 3;

    /**
     * New line state
     */
    protected static final int theNewLine = 4;

    /**
     * Done
     */
    protected static final int theEnd = 5;

    /**
     * The state
     */
    protected int myState = theKey;

    /**
     * The prefix
     */
    protected String myPrefix;

    /**
     * The node
     */
    protected ConfigNode myNode;

    /**
     * Construct a SingleNodeReader
     * @param prefix
     * @param node
     */
    public SingleNodeReader (String prefix, ConfigNode node)
    {
      // The constructor only stores its inputs; the key, "=", value and line-separator pieces are
      // built later by changeState as read consumes them.
      myPrefix = prefix;
      myNode = node;
    }

    /**
     * Fills cbuf one character at a time from the current piece, calling changeState whenever a
     * piece is used up, so output moves from key to "=" to value to line separator to end. Writing
     * stops at the smaller of off+len and the array length, and -1 comes back only when the end is
     * reached before anything was written in this call.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
      // Once the end step has cleared the piece, nothing remains, so every later call returns -1
      // at once.
      if (myInnerReader == null && myState == theEnd)
      {
        return -1;
      }
      int i = off;
      for (i = off; i < Math.min(off + len, cbuf.length); i++)
      {
        if (myInnerReader != null && oneMore())
        {
          // oneMore has pushed the peeked character back, so this read returns it.
          cbuf[i] = (char) myInnerReader.read();
        }
        else
        {
          changeState();
          if (myInnerReader == null)
          {
            // The end was reached: report -1 if this call wrote nothing, otherwise return the
            // count gathered so far.
            if (i == off)
            {
              return -1;
            }
            break;
          } else
          {
            // The new piece may be empty, for example when the node has neither a key nor a
            // prefix, or when its value is an empty string.
            int c = myInnerReader.read();
            if (c == -1)
            {
              // empty part, fill this position from the next one
              i--;
              continue;
            }
            cbuf[i] = (char) c;
          }
        }
      }
      return i - off;
    }

    @Override
    public void close() throws IOException
    {
    }

    /**
     * Backslash-escapes backslash, newline and carriage return in both keys and values, and also
     * '=', ':' and space in keys so that the first unescaped '=' still separates key from value.
     * For example, the key "a b=c" becomes a\ b\=c, while a value keeps its '=' and spaces
     * unchanged.
     */
    private static String escape(String s, boolean isKey)
    {
      StringBuffer sb = new StringBuffer();
      for (int j = 0; j < s.length(); j++)
      {
        char c = s.charAt(j);
        if (c == '\\')
        {
          sb.append("\\\\");
        } else if (c == '\n')
        {
          sb.append("\\n");
        } else if (c == '\r')
        {
          sb.append("\\r");
        } else if (isKey && (c == '=' || c == ':' || c == ' '))
        {
          sb.append('\\').append(c);
        } else
        {
          sb.append(c);
        }
      }
      return sb.toString();
    }

    /**
     * Moves one step through the fixed sequence key, "=", value, line separator, end, each time
     * replacing myInnerReader with a StringReader over the next piece. The end step sets the
     * reader to null, which read treats as exhaustion. The key piece joins the prefix and the node
     * key with '.', leaving out either part when it is null.
     */
    private void changeState()
    {
      if (myState == theKey)
      {
        StringBuffer sb = new StringBuffer();
        if (myPrefix != null)
        {
          sb.append(myPrefix).append('.');
        }
        if (myNode.getKey() != null)
        {
          sb.append(myNode.getKey());
        }
        myInnerReader = new StringReader(escape(sb.toString(), true));
        myState = theEquals;
      } else if (myState == theEquals)
      {
        myInnerReader = new StringReader("=");
        myState = theValue;
      } else if (myState == theValue)
      {
        // getString is non-null here because the outer reader only creates a SingleNodeReader for
        // a node whose string is set.
        myInnerReader = new StringReader(escape(myNode.getString(), false));
        myState = theNewLine;
      } else if (myState == theNewLine)
      {
        // Uses the platform line separator, so the output's line endings depend on the system
        // running it.
        myInnerReader = new StringReader(
            System.getProperty("line.separator"));
        myState = theEnd;
      } else if (myState == theEnd)
      {
        myInnerReader = null;
      } else
      {
        throw new RuntimeException();
      }
    }

    /**
     * Tells whether the current piece has another character: the piece is wrapped once in a
     * one-character PushbackReader, then a character is read and unread. End of stream and an
     * IOException both count as no more characters.
     */
    private boolean oneMore()
    {
      try
      {
        if (myInnerReader == null)
        {
          return false;
        }
        else if (!(myInnerReader instanceof PushbackReader))
        {
          myInnerReader = new PushbackReader(myInnerReader, 1);
        }
        int peek = myInnerReader.read();
        if (peek == -1)
        {
          return false;
        }
        ((PushbackReader) myInnerReader).unread(peek);
        return true;
      } catch (IOException e)
      {
        return false;
      }
    }
  }

  /**
   * Construct the reader
   * @param node
   */
  public PropertiesConfigNodeReader(ConfigNode node)
  {
    this(node, null);
  }

  /**
   * Construct the reader
   * @param node
   */
  public PropertiesConfigNodeReader(ConfigNode node, String prefix)
  {
    this.prefix = prefix;
    // A node without a string value produces no line of its own, only its children's lines.
    if (node.getString() != null)
    {
      this.innerReader = new SingleNodeReader(prefix, node);
    }
    this.config = node;
    this.children = node.children().iterator();
  }

  /**
   * Does the same peek-and-unread check as SingleNodeReader.oneMore, applied to whichever reader
   * is current, either the node's own line or the active child reader.
   */
  private boolean oneMore()
  {
    try
    {
      if (innerReader == null)
      {
        return false;
      }
      else if (!(innerReader instanceof PushbackReader))
      {
        innerReader = new PushbackReader(innerReader, 1);
      }
      int peek = innerReader.read();
      if (peek == -1)
      {
        return false;
      }
      ((PushbackReader) innerReader).unread(peek);
      return true;
    } catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Copies from the current reader while it has characters; once it is used up, moves to the next
   * child and replaces innerReader with a nested reader for that child. A child whose whole
   * subtree holds no strings returns -1 on its first read and is skipped at once.
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException
  {
    int i = off;
    outer:
    for (i = off; i < off + len; i++)
    {
      if (innerReader != null && oneMore())
      {
        cbuf[i] = (char) innerReader.read();
      }
      else
      {
        if (children != null)
        {
          while (children.hasNext())
          {
            ConfigNode child = children.next();
            // The child's prefix is this reader's prefix plus this node's key; when both are null
            // the child gets a null prefix rather than an empty string, so its lines start with
            // its own key.
            StringBuffer childPrefix = new StringBuffer();
            if (prefix != null)
            {
              childPrefix.append(prefix).append('.');
            }
            if (config.getKey() != null)
            {
              childPrefix.append(config.getKey());
            }
            innerReader = new PropertiesConfigNodeReader(child,
                childPrefix.length() > 0 ? childPrefix.toString() : null);
            // Reading the first character here both tests whether the child has output and fills
            // position i; continue outer then moves to the next position, where oneMore keeps
            // draining the same child.
            int c = innerReader.read();
            if (c == -1)
            {
              continue;
            } else
            {
              cbuf[i] = (char) c;
              continue outer;
            }
          }
          // All children are consumed: -1 if this call produced nothing, otherwise the characters
          // gathered so far.
          if (i == off)
          {
            return -1;
          }
          break;
        }
        else
        {
          break;
        }
      }
    }
    if (i == off)
    {
      return -1;
    }
    return i - off;
  }

  @Override
  public void close() throws IOException
  {
  }

}
