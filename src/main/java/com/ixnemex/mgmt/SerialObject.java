/*
 * Empty serializable class put in argument type arrays where Object.class was.
 */
package com.ixnemex.mgmt;

import java.io.Serializable;

public class SerialObject
     implements Serializable
{


	private static final long serialVersionUID = -1150979675731602392L;
}
