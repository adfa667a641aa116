/*
 * Static helpers for file work in the webview module. They read assets and local files as text,
 * write bytes or strings to files, copy an asset to a path and unzip an archive into a folder.
 * Others build an image save path, a MIME type and a Uri for a file. The methods share no state:
 * the string writeFile calls makeDirs, which relies on getFolderName, and readFile and the string
 * writeFile release streams through close. Error handling differs by method: some log and return
 * an empty string, false or null, some rethrow IOException as RuntimeException, and unZipFolder
 * throws to its caller.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.netease.ntunisdk.modules.ngwebviewgeneral.fileprovider.NgWebviewFileProvider;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.device.DeviceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil
{
	private static final String TAG = "FileUtil";

	/**
	 * Reads the asset as UTF-8 line by line and joins the lines with no separator, so line breaks
	 * are not kept; on any failure it logs and returns what was read so far, possibly an empty
	 * string.
	 */
	public static String readAssetsFileAsString(Context context, String fileName)
	{
		StringBuilder sb = new StringBuilder();
		
		try
		{
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open(fileName);
			
			BufferedReader brd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String buffer = null;
			
			while ((buffer = brd.readLine()) != null)
			{
				sb.append(buffer);
			}
			
			brd.close();
			
		}
		catch(Exception e)
		{
			NgWebviewLog.e(TAG, "read <" +  fileName + "> exception : " + e.getMessage());
		}
		
		return sb.toString();
	}
	
	public static InputStream getInputStreamFromUri(Context context, Uri uri)
    {

        InputStream fileInputStream = null;
        
        try 
        {
        	// A missing or unopenable target raises FileNotFoundException, which is swallowed
        	// here, so callers get null and must check for it.
        	fileInputStream = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException e) 
        {
        }
        return fileInputStream;
    }
	
    public static String getImgSavePath(Context context, String subfix)
    {
    	// The name is unisdk_ plus a timestamp to the millisecond; an empty or null subfix gives
    	// .jpg, otherwise a dot and subfix are appended, e.g. subfix png gives unisdk_<time>.png,
    	// so subfix is expected without its own dot.
    	String name = TextUtils.isEmpty(subfix) ? 
    			String.format("unisdk_%s.jpg", DateUtil.getDateFormat("yyyy_MM_dd_HH_mm_ss_SSS")) :
    			String.format("unisdk_%s." + subfix, DateUtil.getDateFormat("yyyy_MM_dd_HH_mm_ss_SSS")) ;
    	File dir = null;
    	
    	// External app storage is used when StorageUtil reports the card available, otherwise the
    	// app's internal files directory.
    	if(StorageUtil.isSDCardAvailable())
    	{
    		dir = StorageUtil.getExternalFileDir(context);
    	}
    	else
    	{
    		dir = context.getFilesDir();
    	}
    	File file = new File(dir, name);
    	// The empty file is created now so the returned path already exists; if createNewFile
    	// throws, the method returns null instead of a path.
    	if(!file.exists())
    	{
    		try
    		{
    			file.createNewFile();
    		}
    		catch (IOException e)
    		{
    			file = null;
    		}
    	}
    	if(file != null)
    	{
    		return file.getAbsolutePath();
    	}
    	
    	return null;
    }
  
    /**
	 * 文件输出流
	 * @param baos 输出字节流
	 * @param file 目标文件
	 **/
    public static boolean writeFile(ByteArrayOutputStream baos, File file)
    {
        if(baos == null || file == null){
            return false;
        }
        FileOutputStream fos = null;
        boolean writeSuccess = false;
        // The whole buffer replaces any existing file content; a failure to open or write leaves
        // the result false.
        try {
            fos = new FileOutputStream(file);
            fos.write(baos.toByteArray(), 0, baos.size());
            writeSuccess = true;
        } catch (FileNotFoundException e) {
           
        } catch (IOException e) {
            
        } finally {
            // Closing runs whether or not the write worked, and an IOException while closing turns
            // even a complete write into a false result.
            try {
            	baos.close();
            	if(fos!= null)
            	{
            		fos.close();
            	}
            	
            } catch (IOException e) {
            	// 关闭失败视为写入失败
            	writeSuccess = false;
            }
        }
        return writeSuccess;
    }
	
    /**
	 * @param filePath
	 * @param cs
	 * @return
	 * 读取本地文件
	 */
	public static String readFile(String filePath, String cs) {
		// 文件路径对应的不是文件时返回null
		File file = new File(filePath);
		// A missing path or a directory returns null; otherwise lines decoded with charset cs are
		// joined with CRLF.
		if (file.isFile()) {
			// 定义읽取한 文字列
			StringBuilder sb = new StringBuilder("");
			BufferedReader bufferedReader = null;
			InputStreamReader inputStreamReader = null;
			try {				
				inputStreamReader = new InputStreamReader(
						new FileInputStream(file), cs);
				
				bufferedReader = new BufferedReader(inputStreamReader);
				String line = null;
				// 分行읽取
				while ((line = bufferedReader.readLine()) != null) {
					// A CRLF is added only once sb has content, so there is no trailing separator,
					// and leading empty lines vanish, e.g. lines "", "", "a" give "a".
					if(!sb.toString().equals(""))
					{
						sb.append("\r\n");
					}
					sb.append(line);
				}
				return sb.toString();
			} catch (IOException e) {
				throw new RuntimeException("IOException occurred. ", e);
			} finally {
				// Closing the BufferedReader also closes the InputStreamReader and FileInputStream
				// it wraps.
				close(bufferedReader);
			}
		}
		return null;
	}
    
	/**
	 * @param filePath
	 * @param input
	 * @param append
	 * @return
	 * 写入本地文件
	 */
	public static boolean writeFile(String filePath, String input,
			boolean append) {
		boolean isSuccess = false;
		// Empty path or empty text returns false without touching the disk; past this guard an
		// IOException is rethrown unchecked, so true is the only value returned.
		if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(input)) {
			return false;
		}

		FileWriter fileWriter = null;
		try {
			// Parent folders are made first so FileWriter can open a path in a new directory;
			// append true adds to the end, false replaces the content.
			makeDirs(filePath);
			fileWriter = new FileWriter(filePath, append);
			fileWriter.write(input);
			isSuccess = true;
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		} finally {
			close(fileWriter);
		}

		return isSuccess;
	}
	
	/**
	 * @param closeable
	 * 流关闭
	 */
	public static void close(Closeable closeable) {
		// A null argument is ignored; an IOException from close becomes a RuntimeException, so
		// callers using this in a finally block can throw there.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		}
	}

	/**
	 * @param filePath
	 * @return
	 * 建立所需目录
	 */
	public static boolean makeDirs(String filePath) {
		String folderName = getFolderName(filePath);
		// A path with no separator has no folder part and gives false; a folder that already
		// exists as a directory counts as success.
		if (TextUtils.isEmpty(folderName)) {
			return false;
		}

		File folder = new File(folderName);
		return (folder.exists() && folder.isDirectory()) ? true : folder
				.mkdirs();
	}

	/**
	 * @param filePath
	 * @return
	 * 获得父目录名
	 */
	public static String getFolderName(String filePath) {

		if (TextUtils.isEmpty(filePath)) {
			return filePath;
		}

		// Cuts at the last separator, e.g. /data/a/b.txt gives /data/a and b.txt gives ""; null or
		// empty input is returned unchanged.
		int filePos = filePath.lastIndexOf(File.separator);
		return (filePos == -1) ? "" : filePath.substring(0, filePos);
	}
	
	
	/**
	 * 删除文件
	 * @param path
	 */
	public static void deleteFile(String path)
	{
		try {
			File file = new File(path);
			// The result of delete is not checked, so callers cannot tell whether anything was
			// removed.
			file.delete();
		} catch (Exception e) {
			NgWebviewLog.d(TAG, "deleteFile Exception: " + e.getMessage());
		}
	}


	/**
	 * 根据超链获取文件mimetype
	 * @param url
	 * @return
	 */
	public static String getMimeType(String url)
	{
		String type = null;
		// The extension is taken from the URL by MimeTypeMap's rules; an extension it does not
		// know leads to a null type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null)
		{
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}


	/**
	 * 将assets文件夹下面的文件复制到指定路径
	 * @param context
	 * @param srcFileName
	 * @param dstFilePath
	 * @return
	 */
	public static boolean copyFileFromAssets(Context context, String srcFileName, String dstFilePath)
	{
		NgWebviewLog.d(TAG, "copyFileFromAssets...");
		InputStream is = null;
		FileOutputStream os = null;
		try {
			is = context.getAssets().open(srcFileName);
			os = new FileOutputStream(dstFilePath);
			// Copies in 8 KB chunks until read returns -1; the parent folder of dstFilePath must
			// already exist, since none is created here.
			byte[] buffer = new byte[8192];
			int length;
			while(-1 != (length = is.read(buffer))) {
				os.write(buffer, 0, length);
			}
			os.flush();
			return true;

		} catch (Exception e) {
			NgWebviewLog.d(TAG, "copyFileFromAssets Exception: " + e.getMessage());
			return false;
		} finally {
			try {
				// Both streams are closed after success or failure, and the value returned from
				// try or catch still stands if closing throws.
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				NgWebviewLog.d(TAG, "copyFileFromAssets Exception: " + e.getMessage());
			}
		}
	}

	public static void unZipFolder(String zipFileString, String outPathString) throws Exception
	{
		NgWebviewLog.d(TAG, "unZipFolder...");

		// Empty arguments make this a no-op; a missing zip file throws FileNotFoundException to
		// the caller.
		if (TextUtils.isEmpty(zipFileString) || TextUtils.isEmpty(outPathString))
		{
			return;
		}
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		String canonicalPath = new File(outPathString).getCanonicalPath();
		ZipEntry zipEntry;

		while ((zipEntry = inZip.getNextEntry()) != null)
		{
			String szName = zipEntry.getName();
			// Each entry is resolved against the canonical output folder, and an entry whose
			// canonical path lands outside it, such as a name with ../ segments, is skipped.
			File file = new File(canonicalPath, szName);
			String entryCanonicalPath = file.getCanonicalPath();
			// 验证解压目录是否合法
			if (!entryCanonicalPath.startsWith(canonicalPath + File.separator))
			{
				continue;
			}
			if (zipEntry.isDirectory())
			{
				// 获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
				// Directory entry names end with a slash, which the line above trims, e.g. img/
				// becomes img; mkdirs then creates any missing parents.
				NgWebviewLog.d(TAG,"zip Directory name: " + szName);
				File folder = new File(outPathString + File.separator + szName);
				folder.mkdirs();
			} else
			{
				File file1 = new File(outPathString + File.separator + szName);
				NgWebviewLog.d(TAG,"zip file name: " + file1.getName());
				// Parent folders are made first, since a file entry can come before, or without,
				// an entry for its folder.
				if (!file1.exists())
				{
					file1.getParentFile().mkdirs();
					file1.createNewFile();
				}
				// 获取文件的输出流
				FileOutputStream out = new FileOutputStream(file1);
				// inZip.read returns -1 at the end of the current entry, not of the archive, so
				// this loop copies only this entry's bytes.
				int len;
				byte[] buffer = new byte[8192];
				// 读取（字节）字节到缓冲区
				while ((len = inZip.read(buffer)) != -1)
				{
					// 从缓冲区（0）位置写入（字节）字节
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();

			}
		}
		inZip.close();
	}


    /**
     * 检查文件是否存在
     * @param filePath 文件绝对路径
     * @return true:存在    false:不存在
     */
    public static boolean fileIsExists(String filePath) {
        // True only when File.exists runs and reports the path present; any exception, such as
        // from a null path, gives false.
        boolean status;

        try {
            File f = new File(filePath);
            status = f.exists();
        } catch (Exception e) {
            return false;
        }

        if (!status) {
            return false;
        }

        return true;
    }

	public static Uri getFileUri(Context context, String filePath){
		if(TextUtils.isEmpty(filePath))
		{
			return null;
		}
		Uri uri = null;
		File file = new File(filePath);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			try{
				uri = Uri.fromFile(file);
			}catch (Exception e){
				NgWebviewLog.e(TAG, "fromFile Exception : " + e.getMessage());
			}
		}else {
			String authority = DeviceUtil.getAppPackageName(context) + ".ngwebview.fileprovider";
			NgWebviewLog.d(TAG,"authority = " + authority);
			try{
				uri = NgWebviewFileProvider.getUriForFile(context, authority, file);
			}catch (Exception e){
				NgWebviewLog.e(TAG, "getUriForFile Exception : " + e.getMessage());
			}
			if (uri == null){
				try{
					uri = Uri.fromFile(file);
				}catch (Exception e){
					NgWebviewLog.e(TAG, "fromFile Exception : " + e.getMessage());
				}
			}
		}
		return uri;
	}



}
