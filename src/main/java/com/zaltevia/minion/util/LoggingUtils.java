/*
 * Replaces the JVM-wide java.util.logging configuration with the logging.properties resource at
 * the classpath root; an IOException or SecurityException while loading is logged at SEVERE.
 */
package com.zaltevia.minion.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtils {
     public static void initializeLogging(){
          LogManager logMan = LogManager.getLogManager();

          if(logMan != null){
               try (InputStream lis = LoggingUtils.class.getResourceAsStream("/logging.properties")) {
                    logMan.readConfiguration(lis);
               }catch(IOException | SecurityException ex){
                    Logger.getLogger(LoggingUtils.class.getName()).log(Level.SEVERE, null, ex);
               }
          }
     }
}
