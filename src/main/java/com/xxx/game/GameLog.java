package com.xxx.game;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 游戏log保存
 * 默认保存到SD卡根目录下
 * 
 * 使用步骤：
 * 1、先调用initLog方法生成log的文件路径
 * 2、调用saveLog 方法向文件中写入信息，可以多次调用
 * 3、调用closeLog 方法关闭文件流
 */
public class GameLog {
	
	static FileOutputStream fos = null;

	/**
	 * 生成log文件
	 */
	public static void initLog(String logFileStr){
		
		// The path is relative to the external storage root.
		File filePath = new File(Environment.getExternalStorageDirectory(), logFileStr);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){ 
			try {
				// Opens in append mode. If this fails or storage is not mounted, fos stays null
				// and saveLog and closeLog do nothing.
				fos = new FileOutputStream(filePath, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}  
		}else{
			System.out.println("has not SDCard");
		}
	}
	
	/**
	 * 保存到sd卡指定路径
	 */
	public static void saveLog(String log) {
		if (fos == null) {
			return;
		}
		try {
			// Uses the platform default charset.
			fos.write(log.getBytes());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				// Flushed after every write, so entries reach the file without waiting for
				// closeLog.
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  

	}
	
	//关闭日志文件
	public static void closeLog(){
		if (fos == null) {
			return;
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
