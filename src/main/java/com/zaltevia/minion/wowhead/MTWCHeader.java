/*
 * Parses the header block of the same byte layout from fixed positions: a 36-byte hash at 8, a
 * 4-byte file count at 44, then two terminated strings, a source path and a name, starting at 48.
 * getFilesOffset reports the index just after the name's terminator, where the data following the
 * header begins.
 */
package com.zaltevia.minion.wowhead;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MTWCHeader {
     
     private static final Logger logger = Logger.getLogger(MTWCHeader.class.getName());
     
     public static final int HEADER_HASH_OFFSET = 8;
     public static final int HEADER_HASH_SIZE = 36;
     public static final int FILE_COUNT_OFFSET = 44;
     public static final int FILE_COUNT_SIZE = 4;
     public static final int SOURCE_PATH_OFFSET = 48;
     
     private String hash;
     private int fileCount;
     private String sourcePath;
     private String name;
     
     private int filesOffset;
     
     public MTWCHeader(byte[] data){
          byte[] buffer = new byte[HEADER_HASH_SIZE];
          System.arraycopy(data, HEADER_HASH_OFFSET, buffer, 0, HEADER_HASH_SIZE);
          
          try{
               // Not trimmed, unlike the hash in MTWCFile, so any padding in the 36 bytes stays in
               // the string.
               hash = new String(buffer, "UTF-8");
          }catch(UnsupportedEncodingException ex){
               logger.log(Level.SEVERE, null, ex);
          }
          
          buffer = new byte[FILE_COUNT_SIZE];
          System.arraycopy(data, FILE_COUNT_OFFSET, buffer, 0, FILE_COUNT_SIZE);
          
          // Decoded the same way as the size in MTWCFile: a signed big-endian read of four bytes,
          // then WowheadUtils.littleEndianToBigEndian.
          fileCount = WowheadUtils.littleEndianToBigEndian(new BigInteger(buffer).intValue());
          
          // Like the other scans, this throws ArrayIndexOutOfBoundsException if no terminator byte
          // follows.
          int stringOffset = SOURCE_PATH_OFFSET;
          
          while(data[stringOffset] != WowheadUtils.END_OF_C_STRING) stringOffset++;
          
          int sourcePathSize = stringOffset - SOURCE_PATH_OFFSET;
          buffer = new byte[sourcePathSize];
          System.arraycopy(data, SOURCE_PATH_OFFSET, buffer, 0, sourcePathSize);
          
          try{
               sourcePath = new String(buffer, "UTF-8");
          }catch(UnsupportedEncodingException ex){
               logger.log(Level.SEVERE, null, ex);
          }
          
          stringOffset++; //For next c string
          int nameOffset = stringOffset;
          
          while(data[stringOffset] != WowheadUtils.END_OF_C_STRING) stringOffset++;
          
          int nameSize = stringOffset - nameOffset;
          buffer = new byte[nameSize];
          System.arraycopy(data, nameOffset, buffer, 0, nameSize);
          
          try{
               name = new String(buffer, "UTF-8");
          }catch (UnsupportedEncodingException ex){
               logger.log(Level.SEVERE, null, ex);
          }
          
          // Example: a one-byte source path at 48 has its terminator at 49, so the name starts at
          // 50; a two-byte name ends at 51 with its terminator at 52, giving filesOffset 50 + 2 +
          // 1 = 53.
          filesOffset = nameOffset + nameSize + 1; //After the name's terminator
     }
     
     public String getHash(){
          
          return hash;
     }
     
     public int getFileCount(){
          
          return fileCount;
     }
     
     public String getSourcePath(){
          
          return sourcePath;
     }
     
     public String getName(){
          
          return name;
     }
     
     public int getFilesOffset() {
          
          return filesOffset;
     }
}
