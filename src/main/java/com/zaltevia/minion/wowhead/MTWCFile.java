/*
 * Parses one file record from a raw byte array starting at a given offset: a 36-byte text hash, a
 * 4-byte size, then a terminated name and a terminated destination path. After construction
 * getNextOffset gives the index just past this record, so consecutive records can be read by
 * passing it on as the next offset.
 */
package com.zaltevia.minion.wowhead;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MTWCFile{
     
     private static final Logger logger = Logger.getLogger(MTWCFile.class.getName());
     
     public static final int FILE_HASH_SIZE = 36;
     public static final int FILE_SIZE_SIZE = 4;
     public static final int FLAGS_SIZE = 4;
     public static final int FLAGS_BAK_SIZE = 4;
     
     private String hash;
     private int size;
     private int flags;
     private int flagsBak;
     private String name;
     private String destinationPath;
     
     private int nextOffset;
     
     public MTWCFile(byte[] data, int offset){
          byte[] buffer = new byte[FILE_HASH_SIZE];
          System.arraycopy(data, offset, buffer, 0, FILE_HASH_SIZE);
          
          try{
               // Trimmed, so padding bytes at or below a space, zero bytes included, are dropped
               // from the fixed-width field; if decoding throws, the failure is logged and hash
               // stays null.
               hash = new String(buffer, "UTF-8").trim();
          }catch(UnsupportedEncodingException ex){
               logger.log(Level.SEVERE, null, ex);
          }
          
          buffer = new byte[FILE_SIZE_SIZE];
          int sizeOffset = offset + FILE_HASH_SIZE;
          System.arraycopy(data, sizeOffset, buffer, 0, FILE_SIZE_SIZE);
          
          // BigInteger reads the four bytes as a signed big-endian int; that value then goes
          // through WowheadUtils.littleEndianToBigEndian.
          size = WowheadUtils.littleEndianToBigEndian(new BigInteger(buffer).intValue());
          
          // Example: with offset 0 the hash fills bytes 0 to 35, the size 36 to 39, and the name
          // starts at 40; a two-byte name puts its terminator at 42, the path starts at 43, and a
          // one-byte path puts its terminator at 44 and nextOffset at 45.
          int nameOffset = sizeOffset + FILE_SIZE_SIZE;
          // The scan stops at the first WowheadUtils.END_OF_C_STRING byte; if none follows, it
          // runs off the array and throws ArrayIndexOutOfBoundsException.
          int stringOffset = nameOffset;
          
          while(data[stringOffset] != WowheadUtils.END_OF_C_STRING) stringOffset++;
          
          int nameSize = stringOffset - nameOffset;
          
          buffer = new byte[nameSize];
          System.arraycopy(data, nameOffset, buffer, 0, nameSize);
          
          try{
               name = new String(buffer, "UTF-8");
          }catch(UnsupportedEncodingException ex){
               logger.log(Level.SEVERE, null, ex);
          }
          
          stringOffset++;
          int destinationPathOffset = stringOffset;

          while(data[stringOffset] != WowheadUtils.END_OF_C_STRING) stringOffset++;
          
          int destinationPathSize = stringOffset - destinationPathOffset;
          
          buffer = new byte[destinationPathSize];
          System.arraycopy(data, destinationPathOffset, buffer, 0, destinationPathSize);
          
          try{
               destinationPath = new String(buffer, "UTF-8");
          }catch(UnsupportedEncodingException ex){
               logger.log(Level.SEVERE, null, ex);
          }
          
          stringOffset++; //For the final end of c string byte.
          
          nextOffset = stringOffset;
     }

     public String getHash(){
          return hash;
     }

     public int getSize(){
          return size;
     }

     public int getFlags(){
          return flags;
     }

     public int getFlagsBak(){
          return flagsBak;
     }

     public String getName(){
          return name;
     }

     public String getDestinationPath(){
          return destinationPath;
     }

     public int getNextOffset() {
          return nextOffset;
     }
}
