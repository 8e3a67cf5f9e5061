package com.ixnemex.mgmt;

import com.ixnemex.file.FileUtil;
import com.ixnemex.mgmt.filter.TypeContains;
import com.ixnemex.mgmt.log.CriticalLogger;
import com.ixnemex.util.config.tree.ConfigFile;
import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.ConfigNodeWithDefault;
import com.ixnemex.util.config.tree.ConfigNodeWithLocks;
import com.dorbevia.util.config.obfuscation.ConfigurationObfuscatorHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import se.jalrelin.javax.management.MBeanServer;
import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationBroadcaster;
import se.jalrelin.javax.management.NotificationListener;
import se.jalrelin.javax.management.ObjectName;

public class ConfigurationReader extends Broadcaster
    implements NotificationListener {
    protected static final String theAgent = "agent";
    protected static String theConfigFileName;
    protected static String[] theDefaultConfig;
    protected static String[] theHardConfig;
    protected static final String theFailedToSetConfiguration = "id2.st.failedToSetConfiguration";
    protected static final String theAwaitingConfiguration = "awaitingconfiguration";
    protected static final String theSetConfiguration = "setConfiguration";
    protected ConfigNode myConfiguration;
    protected static ConfigFile myConfigFile;
    public  static final String  theConfigDir = "config";

    public ConfigurationReader(NotificationBroadcaster nb, String cfn, 
            String []dc, String []hc) {
        theHardConfig = hc;
        theDefaultConfig = dc;
        theConfigFileName = cfn;
        myConfiguration = getConfiguration();
        super.init(new ObjectName("id2.st", "type=ConfigurationReader, displayName=ConfigurationReader"));
        nb.addNotificationListener(this, new TypeContains(theAwaitingConfiguration), 
                null);
        myNotificationTable.put(theFailedToSetConfiguration,
                new ID2Notification(this,
                        "oper", 5, theFailedToSetConfiguration, 
                        "The ConfigurationReader failed to give the configuration "+
                        "to: {0}. Reason: {1}.", myObjectName));
    }
    /**
     * Convenience method to read the configuration and get that of the Agent only.
     * 
     * @param cfn Configuration File Name.
     * @param dc Sequence of resource names for files with default configurations. 
     * 
     * Default configurations are supplied internally by the software, that comes from the JAR file(s).
     * Later on configurations can override individual values at specific path locations in the configuration
     * tree
     * @param hc Sequence of resource names for files with hard configurations. Hard configurations 
     * are settings and parameters that cannot be altered at run time (all or parts).
     * 
     * @return configuration node for the Agent
     */
    public static ConfigNode getAgentConfiguration(String cfn, 
    			String []dc, 
    			String []hc) 
    {
            theHardConfig = hc;
            theDefaultConfig = dc;
            theConfigFileName = cfn;
    		ConfigNode cn =  getConfiguration();
    		return cn.getNode(theAgent);
    }
    public static File getConfigFile(){
        String dir = FileUtil.getBaseDirectory().getAbsolutePath();
    	File configFile = new File(dir + File.separator + theConfigDir + File.separator + theConfigFileName);
        return configFile;
    }
    protected static ConfigNode getConfiguration() {
        ConfigNode hardNode;
        ConfigNode defaultNode;
        hardNode = new ConfigNode();
        defaultNode= new ConfigNode();
        hardNode.setCaseIgnore();
        defaultNode.setCaseIgnore();
        
        /**
         * Hard configuration files. These files specify parameters for settings
         * which cannot be changed at runtime
         */
        if (theHardConfig != null) {
            for (int i = 0; i < theHardConfig.length; i++) {
                InputStream is = getInputStreamForResource(null, 
                		theHardConfig[i]);
                if (is!=null) {
                    BufferedReader in;
                    in = new BufferedReader(new InputStreamReader(is));
                    hardNode.addNode((new ConfigFile(in)).getNode());
                }
            }
        }
        
        /**
         * 	Default configuration files. These files specify default values for settings
         * 	which can be changed at runtime
         */
        if (theDefaultConfig != null) {
            for (int i = 0; i < theDefaultConfig.length; i++) {
                InputStream is = getInputStreamForResource(null,
                		theDefaultConfig[i]);
                if (is!=null) {
                    BufferedReader in;
                    in = new BufferedReader(new InputStreamReader(is));
                    defaultNode.addNode((new ConfigFile(in)).getNode());
                }
            }
        }
		
        /**
         * We read the configuration file
         */
        myConfigFile= new ConfigFile();
        myConfigFile.setCaseIgnore();
        File f = getConfigFile();
        try {
            myConfigFile.read(f);
            ConfigurationObfuscatorHelper.doObfuscation(f, myConfigFile);
        }catch (Exception e){
            String msg = "Configuration file " + f + ": " + e.getMessage();
            System.err.println(msg); 
            CriticalLogger.log(msg);
            throw new RuntimeException(msg, e);
        }
        ConfigNode userNode = myConfigFile.getNode();
        
        /**
         * A ConfigNodeWithDefault is a node where we can access attributes using a hierarchy of
         * nodes, first trying with the first node in the list, continuing down to the last node if
         * we can not find it using the first ones.
         * 
         * Therefore, first set configuration of the "user node", followed down the list by the
         * "default node"
         */
        ConfigNodeWithDefault u = new ConfigNodeWithDefault (userNode,defaultNode);
        
        /**
         * 	A ConfigNodeWithLocks is a node containing subnodes which are hard locked, meaning their values
         * 	can not be changed.
         * 
         *  We start with the locked hardNode, followed down the list by the userNode with default fall back
         *  node defaultNode object
         */
        return new ConfigNodeWithLocks(hardNode,u);
    }

    public void handleNotification(Notification n, Object hbo) {
        try {
            if(n.getType().toLowerCase().contains(theAwaitingConfiguration))   {
                MBeanServer.getInstance().invoke(
                        ((ID2Notification)n).getObjectName(),
                        theSetConfiguration,
                        new Object[]{myConfiguration},
                        new Class[]{ConfigNode.class});
            }
        }
        catch(Exception e) {
            fireNotification(theFailedToSetConfiguration,
                    new Object[]{((ID2Notification)n).getDisplayName(), e.toString()});
        }
    }
}// class
