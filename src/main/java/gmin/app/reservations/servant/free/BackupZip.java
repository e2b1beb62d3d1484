package gmin.app.reservations.servant.free;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupZip {
    
    /**
     * These are mode values for restoreBackup. Any other value extracts both files and directory
     * entries.
     */
    public static int MODE_INFO_ONLY=1;
    public static int MODE_FILES_ONLY=2;
    /**
     * Creates a zip file in the given location containing the given files
     * and an info.dat file holding the current timestamp.
     * @param location location of where to create the file
     * @param zipFileName name of zip file to store contents
     * @param fileNames names of the files or folders in location to add
     * @return true when the zip is complete; false after a failure, with the partial zip deleted
     */
    public static boolean createBackup(String location, String zipFileName, String[] fileNames){
       try {
           Date dt = new Date();
           String timestamp="";
           for(int i=0; i<1;i++){
           // The loop runs once and writes a single line: four-digit year, two-digit month and
           // day, a dash, then 24-hour hour and minute.
           timestamp += (String.format("%tY%tm%td-%tH%tM", dt, dt, dt, dt, dt))+"\n";
           }
           // info.dat is written into location itself, zipped last and then deleted, so a file of
           // that name already there is overwritten and removed.
           FileOutputStream fw = new FileOutputStream(location+File.separator+"info.dat");
           fw.write(timestamp.getBytes());
           fw.flush();
           fw.close();
           
           FileOutputStream dest = new FileOutputStream(location+File.separator+zipFileName);
           ZipOutputStream out = new ZipOutputStream(dest);
           try {
           //no compression
           out.setLevel(Deflater.NO_COMPRESSION);           
           for(String fileName : fileNames){
               // Entries are named relative to location: top-level files have no folder prefix,
               // and folder contents take the folder's name as a prefix.
               addToZip(out, new File(location+File.separator+fileName),"");
           }
           //Add the info file 
           File info = new File(location+File.separator+"info.dat");
           addToZip(out, info, "");
           info.delete();
           
           out.flush();
           out.close();
           dest.flush();
           dest.close();
           } finally {
               try {
                   out.close();
               } finally {
                   dest.close();
               }
           }
       }
       catch(Exception ex){
           // Any failure, such as a full disk, deletes the partial zip and tells the caller.
           Log.e("", ex.getMessage());
           new File(location+File.separator+zipFileName).delete();
           return false;
       }
       return true;
    }
    
    /**
     * Takes an entire folder or file and adds it to the zip directory.
     * @param zos
     * @param fileToZip
     * @param dirName
     */
    public static void addToZip(ZipOutputStream zos, File fileToZip, String dirName) throws IOException{
       try{            
           // A null or missing file is skipped silently.
           if(null == fileToZip || !fileToZip.exists()){
               return;
           }
           
           String zipEntryName = fileToZip.getName();
           if(dirName != null && !dirName.isEmpty()){
               // Zip entry paths always use "/", so a file "a.db" in dir "data" becomes
               // "data/a.db".
               zipEntryName = dirName+ "/"+ fileToZip.getName();
           }
           
           if(fileToZip.isDirectory()) {
               // A directory adds no entry of its own, so an empty directory leaves nothing in the
               // zip.
               for(File file : fileToZip.listFiles()){
                   addToZip(zos, file, zipEntryName);
               }
           } else {
               byte[] buffer = new byte[1024];
               FileInputStream fis = new FileInputStream(fileToZip);
               try {
               zos.putNextEntry(new ZipEntry(zipEntryName));
               int length;
               while((length = fis.read(buffer)) > 0) {
                   zos.write(buffer, 0, length);
               }
               zos.closeEntry();
               } finally {
                   fis.close();
               }
           }
       }
       catch(IOException ex){
           Log.e("", ex.getMessage());
           throw ex;
       }
    }
    
    /**
     * Extracts a backup zip into the destination directory, overwriting
     * existing files. In MODE_INFO_ONLY only the info file is extracted.
     * @param context context in which this is to be executed.
     * @param zipFile The uri of the zip to be unzipped
     * @param destDir The directory to extract into
     * @param mode MODE_INFO_ONLY, MODE_FILES_ONLY or another value
     * @return true on success and false if there was an exception
     */
    public static boolean restoreBackup(Context context, Uri zipFile, String destDir, int mode){
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fileOutputStream = null;
        int bufferSize = 16384;
        byte[] buffer = new byte[bufferSize];
        try{
            
            File f = new File(destDir);
            if(!f.exists()){
                    f.mkdirs();             
            }
            
            File baseDir = new File(destDir + File.separator);
            
            is = context.getContentResolver().openInputStream(zipFile);
            zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();
            
            String filename="";
            
            while (ze != null) {
                // Directory entries take the else branch in every mode except MODE_INFO_ONLY.
                if(mode == MODE_INFO_ONLY || !ze.isDirectory()) { 
                    
                filename = ze.getName();
                    
                // In info-only mode every entry except info.dat is skipped.
                if(mode == MODE_INFO_ONLY && !filename.equals("info.dat")){                    
                    ze = zis.getNextEntry();
                    continue;
                }               
                    
                File newFile = new File(destDir + File.separator + filename);
                // Any entry whose canonical path falls outside destDir, such as "../x", is
                // skipped, so writes stay under destDir.
                if(!isInsideDir(baseDir, newFile)){
                    ze = zis.getNextEntry();
                    continue;
                }
                // The canonical path is split at its last "/" into folder and name so that missing
                // parent folders can be created first.
                String fileRawPathName = newFile.getCanonicalPath();
                filename = fileRawPathName.substring(fileRawPathName.lastIndexOf("/")+1);
                fileRawPathName = fileRawPathName.substring(0, fileRawPathName.lastIndexOf("/"));                
                new File(fileRawPathName).mkdirs();
                File fmk = new File(fileRawPathName, filename);
                fmk.createNewFile();                                 
                // An existing file at this path is truncated and then overwritten.
                fileOutputStream = new FileOutputStream(fmk);

                int bytes_read;
                while ((bytes_read = zis.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bytes_read);
                }
                fileOutputStream.close();
                }
                else{
                    //Make the directory
                    File newDir = new File(destDir+File.separator+ze.getName());
                    if(isInsideDir(baseDir, newDir)){
                        newDir.mkdir();
                    }
                }
                ze = zis.getNextEntry();
                

                // In info-only mode the method returns true once info.dat is written, without
                // reading further entries. The file is read line by line and discarded, and an
                // IOException here still returns true.
                if(mode == MODE_INFO_ONLY && filename.equals("info.dat") ) {
                	try{
	                	BufferedReader fr = new BufferedReader(new FileReader(new File(destDir+File.separator+filename)));
	                	String info = "";
	                	while(null !=(info=fr.readLine())){
	                		//read through the info file
	                	}
	                	fr.close();
	                }
	                catch(IOException ex){
	                	return true;
	                }
	                return true;
                }
            }
        }
        catch(Exception ex){
            // Any failure, including an unreadable uri, returns false; files extracted before the
            // failure remain.
            ex.printStackTrace();
            return false;
        }        
        finally {
            closeQuietly(fileOutputStream);
            closeQuietly(zis);
            closeQuietly(is);
        }
        return true;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ex) {
            // Nothing more can be done with a stream that fails to close.
        }
    }
    
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and links before the comparison.
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended so that "/data/app2" is not taken as being inside "/data/app".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
