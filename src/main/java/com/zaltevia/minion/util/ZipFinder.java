/*
 * Walks a file tree and copies each regular file it visits into a ZipOutputStream supplied by the
 * caller, one entry per file. Directories get no entries of their own. The caller keeps ownership
 * of the stream: this class never finishes or closes it.
 */
package com.zaltevia.minion.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The ZipFinder class extends the SimpleFileVisitor class in order to add files to a ZipOutputStream.
 * 
 */
public class ZipFinder extends SimpleFileVisitor<Path> {
     
     private static final Logger logger = Logger.getLogger(ZipFinder.class.getName());
     
     private final ZipOutputStream zos;
     
     public ZipFinder(ZipOutputStream zos){
          this.zos = zos;
     }
     
     @Override
     public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException{
          if(logger.isLoggable(Level.FINE)){
               logger.log(Level.FINE, "Adding file to zip: {0}", file);
          }
          
          byte[] buffer = new byte[1024]; //data buffer
          // The entry name is the visited path's string form, so it carries whatever prefix the
          // walk's start path has, relative or absolute.
          ZipEntry entry = new ZipEntry(file.toString()); //new zip entry named after the file path.
          
          // A file that cannot be opened or read is logged and skipped rather than ending the
          // walk, since CONTINUE is returned either way. closeEntry runs in finally even after a
          // failed read, so a partly copied file still ends its entry before the next one.
          try{
               try(FileInputStream input = new FileInputStream(file.toFile())){ //stream for reading file.
                    zos.putNextEntry(entry); //put the zip entry in the zip output stream.
                    int length; //length of buffer
                    while((length = input.read(buffer)) > 0) zos.write(buffer, 0, length); //read/write to buffer
               }
          }catch(IOException ex){
               Logger.getLogger(ZipFinder.class.getName()).log(Level.SEVERE, null, ex);
          } finally{
               try{
                    zos.closeEntry();
               }catch(IOException ex){
                    Logger.getLogger(ZipFinder.class.getName()).log(Level.SEVERE, null, ex);
               }
          }
          
          return FileVisitResult.CONTINUE;
     } 
}
