/*
 * Reads the first eight bytes of the same byte layout: a 4-byte magic string at 0 and a 4-byte
 * record length at 4, the bytes just before the hash that MTWCHeader reads from 8.
 */
package com.zaltevia.minion.wowhead;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MTWCPreHeader {
     
     private static final Logger logger = Logger.getLogger(MTWCPreHeader.class.getName());
     
     public static final int MAGIC_OFFSET = 0;
     public static final int MAGIC_SIZE = 4;
     public static final int RECORD_LENGTH_OFFSET = 4;
     public static final int RECORD_LENGTH_SIZE = 4;
     
     private String magic;
     private final int recordLength;    
     
     public MTWCPreHeader(byte[] data){
          byte[] buffer = new byte[MAGIC_SIZE];
          System.arraycopy(data, MAGIC_OFFSET, buffer, 0, MAGIC_SIZE);
          
          try {
               // If decoding throws, the failure is logged and magic stays null; the bytes are
               // kept as decoded, with no check against any expected value.
               magic = new String(buffer, "UTF-8");
          } catch (UnsupportedEncodingException ex) {
               logger.log(Level.SEVERE, null, ex);
          }
          
          buffer = new byte[RECORD_LENGTH_SIZE];
          System.arraycopy(data, RECORD_LENGTH_OFFSET, buffer, 0, RECORD_LENGTH_SIZE);
          
          // Same decoding as the counts in MTWCHeader and MTWCFile: a signed big-endian read, then
          // WowheadUtils.littleEndianToBigEndian.
          recordLength = WowheadUtils.littleEndianToBigEndian(new BigInteger(buffer).intValue());
     }

     public String getMagic() {
          return magic;
     }

     public int getRecordLength() {
          return recordLength;
     }
}
