package com.ixnemex.util.types;

public class CodeName implements Comparable<CodeName>
{
  protected Object myCode;
  protected String myName;
  
  
  /**
   * Creates an instance of a code-name object
   */
  
  public CodeName(Object aCode, String aName)
  {
    myCode = aCode;
    myName = aName;
  }

  
  @Override
  public int compareTo(CodeName other)
  {
    // Ordering ignores case but equals does not, so "Abc" and "abc" compare as 0 yet are unequal.
    return getName().compareToIgnoreCase(other.getName());
  }

  
  /**
   * Equality is based on the Name field (and not on the code)
   */
  
  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof CodeName))
    {
      return false;
    }
    
    CodeName otherCodeName = (CodeName)other;
    
    // The code takes no part in equality or hashing. A null name throws NullPointerException here
    // and in hashCode.
    return getName().equals(otherCodeName.getName());
  }
  
  
  /**
   * Gets the Code object
   */
  
  public Object getCode()
  {
    return myCode;
  }

  
  /**
   * Gets the Name string
   */
  
  public String getName()
  {
    return myName;
  }
  
  
  @Override
  public int hashCode()
  {
    return getName().hashCode();
  }
  
 
  @Override
  public String toString()
  {
    return myName;
  }
}
