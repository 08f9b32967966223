package com.priletia.vmssupervisor;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SendImage {
	private static final int HeaderLength = 1000;
	private static final String StartTransmeter = "<vms>";
	private static final String EndTransmeter = "</vms>";
	Context ServiceContext;
	public SendImage(Context Context)
	{
		ServiceContext=Context;
	}
	public Boolean Send(String imageId, String CurrentImage,Cursor cur,String DBUpdateQuery)
	{
		BufferedInputStream fileInputStream = null;
		Boolean returnBool = false;
		int byteRead;
		
		Logger.log("try sending file for path::"+CurrentImage, true);
		Socket socket = new Socket();
		try{
			Logger.Console("Attempting to Send Image id " + imageId);
			if((CurrentImage == null)||(CurrentImage.length()<6)){
				//No need for further processing
				return false;
			}
			
			if(CurrentImage.contains("file:")){
				CurrentImage = CurrentImage.replace("file:", "");
			}

			File currFile = new File(CurrentImage);
			if(currFile.exists()==false){
					return false;
			}
		
		//prepare information
		byte[] headerInfo = GetHeaderData(cur);
		// a header that does not fill the block exactly cannot be sent
		if (headerInfo.length != SendImage.HeaderLength)
			return false;
			
		//sending to server
		Logger.log("server address::"+PubVar.Profile.ServerIPAddress+"PortNo:"+PubVar.Profile.ServerPort, true);
		
		socket.connect(new InetSocketAddress(PubVar.Profile.ServerIPAddress, PubVar.Profile.ServerPort), 30000); //30 seconds for timeout
		socket.setSoTimeout(30000);
			
		OutputStream os = socket.getOutputStream();//This intermediate will be used both for the infofile and image file
		
		os.write(headerInfo,0, SendImage.HeaderLength);
		os.flush();
		
		byte[] bufferData = new byte[8*1000];
			
		//send file
		fileInputStream = new BufferedInputStream(new FileInputStream(currFile));
		try {
			while ((byteRead = fileInputStream.read(bufferData)) > 0) {
				os.write(bufferData, 0, byteRead);
				os.flush();
			}
			fileInputStream.close();
		} catch (Exception e) {
			Logger.log("File Send Error id " + imageId + " - " + e.toString(), true);
			// the upload stops before the end marker, so it is not marked sent
			throw e;
		}
		
		//send end trasmitter
		os.write(EndTransmeter.getBytes(),0,EndTransmeter.getBytes().length);
		os.flush();
		
		//wait for the server to answer "ok"
		InputStreamReader in1 = new InputStreamReader(socket.getInputStream());
		BufferedReader bufIn2 = new BufferedReader(in1);
		
		char[] okBuffer = "  ".toCharArray();
		// the two characters may arrive apart
		int got = 0, n;
		while (got < 2 && (n = bufIn2.read(okBuffer, got, 2 - got)) > 0)
			got += n;
		String reply =String.valueOf(okBuffer);
		if(reply.equals("ok")) {
			Logger.log("file uploaded succesfully"+CurrentImage, true);
			Logger.Console("Send Data success id " + imageId);
			//Perform more actions
			if(onPostSendImage(imageId,DBUpdateQuery,CurrentImage))
			returnBool = true;
		}
		else
		{
			Logger.Console("Send Data Error id " + imageId + ". Ok not received " + reply);	
		}
		
		in1.close();
		bufIn2.close();
		socket.close();
		if(os != null )
			os.close();
		}
		catch (Exception e) {
			Logger.log("[MasterService]:[SendImage]: " + e.toString(),true);
			returnBool = false;
		}
		finally {
			try {
				socket.close();
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException e) {
				Logger.log("[MasterService]:[SendImage]: " + e.toString(),true);
			}
		}
		
		return returnBool;
		
	}
	

	private static byte[] GetHeaderData(Cursor cur){
		String header="";
		byte[] headerInfo;
		try{
			String [] strColumns =  cur.getColumnNames();
			for(String strName :strColumns )
			{
				String value = PubFun.isNULL(cur,strName,"");
				if(strName.toUpperCase().contains("IMAGEPATH"))
				{
					 value = PubVar.Profile.IMEI + "_" + PubFun.GetFileNameFromPath(value);
				}
				//Values are not escaped, so a value containing '&' or '=' can break the format
				if(header.length()>3){header = header + "&";}
				header = header + strName +"="+ value;
			}
			
			header = StartTransmeter + header;
			//appending extra space for padding header
			header = header + stuffCharacters(SendImage.HeaderLength - header.getBytes().length, " ");	
		}catch(Exception ex){
			Logger.log("Send Image:GetHeaderData: " + ex.toString(),true);
			
		}
		headerInfo = header.getBytes();
		return headerInfo;
	}
	private static String stuffCharacters(int number, String value) {
		// returns a string of the given number of spaces
		String arg = "";
		try{
			char[] c= new char[number];

			Arrays.fill(c, ' ');
			arg = new String(c);
		}catch(Exception ex){
			try {
				Logger.Console("Error stuffCharacters: " + ex.toString());
			} catch (Exception e) {
				Logger.log("[MasterService]:[stuffCharacters]: " + e.toString(),true);
				arg = null;
			}
		}

		return arg;
	}
	
	protected boolean onPostSendImage(String imageId,String DBUpdateImageQyery,String CurrentImage) {
		// Once sent to the server this will perform the dB update
		boolean retVal = false;
		try{
			VMS3DB objdb =VMS3DB.getInstance(ServiceContext);
			if(objdb.ExecuteQuery(DBUpdateImageQyery.replaceAll("(?i)%%ID%%", imageId)))
			{
				retVal=true;
				Logger.log("Updated record for image for file path::"+CurrentImage, true);
			}
		}catch (Exception e) {
			Logger.log("Send Image onPostSendImage: " + e.toString(), true);
		}
		return retVal;
	}
	private void DeleteImageFromSDCard(String Select_Image_Path,String TableName,String WhereColumn,String DeleteColumn){
		//Deletes the image files and the table rows returned by the select query
		
		try{
			
			VMS3DB objdb =VMS3DB.getInstance(ServiceContext);
			Cursor cursor = objdb.FireQuery(Select_Image_Path);
			String imagepath="",imageid="0";
			File file;
			while (cursor != null && cursor.getCount()>0)
			{
				imagepath=PubFun.isNULL(cursor, DeleteColumn,"");
				imageid=PubFun.isNULL(cursor, WhereColumn,"0");
								
				if(TableName.equalsIgnoreCase("IMAGES") && imagepath.length()>5){
					if(imagepath.contains("file:")){
						imagepath = imagepath.replace("file:", "");
					}
					file = new File(imagepath);
				    if(file.exists()){
				    	file.delete();
				    }
					
				}
				//delete the row
				objdb.ExecuteQuery("DELETE FROM "+TableName+" WHERE "+WhereColumn+ " = '"+ imageid.replace("'", "''") +"'");
				
				if (cursor.moveToNext()==false){
					cursor.close();
					cursor=null;
				}
			}
		}catch(Exception ex){
			Logger.log("[MasterService]:[DeleteImageFromSDCard]: " + ex.toString(),true);
		}
	}
}
