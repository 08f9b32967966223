/*
 * Builds HTML pages from tag definitions stored in a database table. createTag looks a tag up and
 * processTag runs its SQL or command text. SqlFormat and sql_FormatDataSet then turn the result
 * rows into markup, using a template split into header, row and footer. %%NAME%% placeholders are
 * filled from this instance's session table, from per-tag parameters parsed from "a=b&c=d" text,
 * and from request data. Nested tags written between [<$>] delimiters are expanded by the mutual
 * recursion of addDynamicTags and createTag. ShowTag wraps the output in a raw page template,
 * writes it to an HTML file and loads it into a WebView, while GetTag returns the markup itself;
 * MySession lives as long as the instance, so SETSESSION tags and genericAddToDB affect later
 * renders.
 */
package com.priletia.vmssupervisor;

import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;

// Renders tags stored in the tag table into HTML pages.
public class Ykode 
{
	/**
	 * Request values, read with an upper-cased key through getRequest and as the third lookup
	 * source in processSubTagsInTag.
	 */
	Hashtable<String, String> MyRequestData = new Hashtable<String, String>();
	/**
	 * Session values for the life of this instance. Keys are stored upper-cased, and values are
	 * stored after PubFun.quote, so readers get the quoted form.
	 */
	Hashtable<String, String> MySession  = new Hashtable<String, String>();
	
	/**
	 * Table searched by trimmed, case-insensitive tag name in createTag and genericAddToDB.
	 */
	String TagNameTableName = "tagnames";
	
	 /**
	  * Marks nested tags as [<$>]NAME?params[<$>]; TagDeliLen is 5, the delimiter's length, and
	  * mergeAndMail uses it to skip past the delimiter.
	  */
	 String TagDelimeter = "[<$>]";
	  int TagDeliLen = TagDelimeter.length(); 
	  
     /**
      * Separates header, row template and footer inside a TAGTEMPLATE value; its length of 7 is
      * used to skip past it when splitting.
      */
     String HeaderFooterDeli = "[<$>]HF";
	 int HeaderFooterDeliLen = HeaderFooterDeli.length(); 
	
	 /**
	  * Holds the exception text when genericAddToDB fails; the other methods report their errors
	  * in their return values instead.
	  */
	 String YkodeError = "";
	 
	 Context ActivityContext = null;

	
	public Ykode(Context context)
	{
		ActivityContext = context;
	}
	
	
	
	/**
	 * Copies the jquery raw resource into the HTML folder at most once per process, guarded by a
	 * flag in PubVar. The flag is set only after the copy returns, so a copy that throws is
	 * retried on the next call.
	 */
	public void CheckCSSFiles()
	{
		try
		{
			if(!PubVar.CheckYkodeCss_Flag)
			{
				PubFun.CreateBinaryFile(R.raw.jquery,  PubVar.AppSettings.AppHtmlPath, "jquery.js");
				PubVar.CheckYkodeCss_Flag = true;
			}
		}
	    catch(Exception e)
	    {
	    	Logger.log("error in CheckCSSFiles" + e.toString(), true);
	    }
		
	}
	
	
	 // Looks up the upper-cased key; missing values come back as ""
	 public final String GetHashData(Hashtable<String,String> htData , String lookup)
	  {
	   String sRtrnEmpty = "";
	  
	   // A null table or a null lookup throws inside the try and also yields "", so callers never
	   // receive null.
	   try 
	   {
	    sRtrnEmpty = htData.get(lookup.toUpperCase()); 
	    if(sRtrnEmpty == null)
	     sRtrnEmpty = "";
	   }
	   catch(Exception e)
	   {
	    sRtrnEmpty = "";
	   }
	   return sRtrnEmpty;
	  }
	  
	  public final String getRequest(String sVar)
	  {
	    return GetHashData(MyRequestData, sVar);
	  }
	  
	  public final String getSession(String sVar)
	  {
	    return GetHashData(MySession, sVar);
	  }
	  
	  /**
	   * Keys are upper-cased here so that getSession and processSubTagsInTag, which also
	   * upper-case, can find them. A failure is only logged, and no value is stored.
	   */
	  public final void setMySession(String sKey, String sVal)
	  {
	    try { 
	      MySession.put(sKey.toUpperCase(), PubFun.quote(sVal)); }
	    catch(Exception e) { Logger.log(e.toString(), true); }
	  }
	  
	   /**
	    * Central dispatcher with three routes. SETSESSION with parameters stores one entry and
	    * produces no output. EXEC_ names go to ExecuteFunction. Any other name is looked up in the
	    * tag table and rendered by processTag. If the SETSESSION parameter text has no '=', next()
	    * throws, and the catch path returns the exception text. The output is then scanned for
	    * nested tags, and finally it is substituted for sParentTag inside sParentContent. This is
	    * how a nested call hands back its parent's whole content with only its own tag replaced.
	    */
	   public final String createTag(VMS3DB RGPDB, String sTagName, String sAllTagsBeforeThis, String sParentContent, String sBMaintained, String sSPName, String sParentForThisTag, String sParentTag) 
	  {
	   String sRtrn = "";
	   Cursor cRs=null;
	   
	   try
	   {
	    if ((!sSPName.trim().equals(""))&&(sTagName.equals("SETSESSION"))) {
	      // the first parameter of the tag is stored as a session value
	      Map.Entry<String, String> entry = splitParameters(sSPName).entrySet().iterator().next();
	      setMySession(entry.getKey(), entry.getValue());
	      sRtrn = "";
	     } 
	 	else if(sTagName.trim().regionMatches(true, 0, "EXEC_", 0, 5))
	 	{
	 		sRtrn = ExecuteFunction(sTagName, sSPName);
	 	}
	 	else
	 	{
	     // Single quotes in the name are doubled before it goes into the SQL literal, and both
	     // sides are trimmed and upper-cased, so "list " finds a row named "LIST".
	     cRs = RGPDB.YkodeFireQuery("select * from " + TagNameTableName + " where upper(ltrim(rtrim(tagname))) = upper(ltrim(rtrim('" + sTagName.replace("'", "''") + "')))"); 
	     if(cRs == null)
	     {
	      sRtrn = "<br><center><b>Tag: " + sTagName + " is Missing</center></b>";
	     }
	     else
	     {
	      sRtrn = processTag(sTagName, RGPDB , cRs , sAllTagsBeforeThis, sSPName) ;
	      cRs.close();
	     }
	 	}
	    // expand nested tags until no delimiter is left after the current position
	    int fitsAt = sRtrn.indexOf(TagDelimeter);
	    // Each pass of addDynamicTags expands every delimited name found in the current output.
	    // The search then resumes one character past the previous hit, so output that still holds
	    // delimiters gets another pass.
	    while(fitsAt >= 0)
	     {
	      sRtrn = addDynamicTags(RGPDB , sAllTagsBeforeThis, sRtrn, sTagName); 
	      fitsAt = sRtrn.indexOf(TagDelimeter , fitsAt + 1);
	     }
	    // From ShowTag and GetTag the parent content equals the parent tag, so this reduces to the
	    // tag's own output.
	    sRtrn = PubFun.replaceAll(sParentTag, sRtrn, sParentContent, true);
	  }
	    catch(Exception e)
	    { 
	 	   // The error text is appended to any partial output and still substituted at the tag's
	 	   // position, so the failure shows up in place within the page.
	 	   sRtrn += e.toString();
	 	   Logger.log(e.toString(), true);
	 	   sRtrn = PubFun.replaceAll(sParentTag, sRtrn, sParentContent, true);
	    }

	 return sRtrn;
	  }

	  /**
	   * For each delimited piece, splits at the first '?' into name and parameters. For example,
	   * [<$>]LIST?ID=5[<$>] calls createTag with name LIST and parameters "ID=5". The running
	   * result is passed as the parent content, with the full delimited text as the parent tag, so
	   * each call returns the whole content with that one tag expanded. A null from findTagList
	   * means there are no tags, and the content is returned unchanged.
	   */
	  public final String addDynamicTags(VMS3DB RGPDB , String AllTagsBeforeThis, String sTagContent, String sTagName)
	  {
	    String ArrTags [] = findTagList(sTagContent,TagDelimeter);
	    int iEndLoop =0;
	    String sRtrn = sTagContent;
	    String sCurrTagName = "";
	    String sCurrSParam = "";
	    
	    if(ArrTags == null)
	     return sRtrn;
	    
	    iEndLoop = ArrTags.length - 1;
	    for(int  i =0 ; i <= iEndLoop ;i++)
	    {     
	     String sTagContentPara = PubFun.IsNull(ArrTags[i].trim());
	       if(sTagContentPara.length() > 0 )
	       {
	        sCurrTagName =  sTagContentPara;
	        sCurrSParam = "";
	        if((sTagContentPara.indexOf("?")+1) > 0)
	        {
	         sCurrSParam = sTagContentPara.substring(sTagContentPara.indexOf("?")+1);
	         sCurrTagName = sTagContentPara.substring(0, sTagContentPara.indexOf("?"));
	        }
            
	        sRtrn = createTag(RGPDB, sCurrTagName, AllTagsBeforeThis, sRtrn, "N", sCurrSParam, sTagName, TagDelimeter + sTagContentPara + TagDelimeter); 
	       }
	     } //// End of i Loop
	  
	    return sRtrn;
	   }

	  /**
	   * Returns the texts between successive pairs of sBreakUpStr, or null rather than an empty
	   * array when there are none. For example, "a[<$>]X[<$>]b[<$>]Y[<$>]" gives X and Y. The
	   * closing marker ends a name, and the next search starts just past it.
	   */
	  public final String[] findTagList(String sSource, String sBreakUpStr)
	  {
	    ArrayList<String> tag_list = new ArrayList<String>();
	    int no_of_finds = 0;
	    int iLen = 0;
	    if(sBreakUpStr == null)
	      iLen = 0;
	    else
	      iLen = sBreakUpStr.length();
	    String sReTagName = "";
	    int fitsAt = sSource.indexOf(sBreakUpStr);
	     
	    while(fitsAt >= 0) 
	    {
	      int startingITagAt = fitsAt + 1;
	      int endingTagAt = sSource.indexOf(sBreakUpStr,  startingITagAt); 
	      if(endingTagAt <= 0)
	         break;
	         
	       sReTagName = sSource.substring(fitsAt + iLen, endingTagAt);
	       // %%...%% names containing a space are not treated as tags
	       if((!sBreakUpStr.equals("%%")) || (sReTagName.indexOf(" ") <= 0))
	       {
	         tag_list.add(sReTagName);
	         // When a %% name is rejected, the next search starts one past its opening marker, so
	         // the rejected closing %% becomes the next opening one.
	         startingITagAt = endingTagAt + 1;
	         no_of_finds += 1;
	        }
	         
	        fitsAt = sSource.indexOf(sBreakUpStr, startingITagAt);  
	    }
	          
	    String[] theFinds = null;
	 
	    if (no_of_finds > 0)  { theFinds = tag_list.toArray(new String[tag_list.size()]); }
	    return theFinds;           
	  }

	  
	   /**
	    * Reads the tag row's columns and parses the parameter text when it is longer than one
	    * character. SQLFORMAT and STATIC tags with a TAGVALUE shorter than 2 characters output
	    * only the template with its placeholders filled. Otherwise TAGVALUE is treated as SQL:
	    * placeholders are filled, nested tags are expanded and %20 becomes a space. COMMAND runs
	    * its statements and outputs the filled template whatever the database reports. EMAIL and
	    * SCRIPT output "". The output replaces the stored TAGNAME inside the requested name, so it
	    * is returned as is when the two names match.
	    */
	   public final String processTag(String aTagName, VMS3DB RGPDB, Cursor cRs, String AllTagsBeforeThis, String SPName) 
	  {
	   String sRtrn = "";
	   
	   String TagName = "";
	   String TagValue = "";
	   String TagType = "";
	   String TagTemplate = "";
	   String NFMessage = "";
	   
	   String Return = "";
	   Hashtable<String, String> hSession = new Hashtable<String, String>();
	   
	   try
	   {
	    TagName  = PubFun.isNULL(cRs, "TAGNAME", ""); 
	    TagValue = PubFun.isNULL(cRs, "TAGVALUE", "");
	    TagType  = PubFun.isNULL(cRs, "TAGTYPE", "").trim().toUpperCase();
	    
	    TagTemplate   = PubFun.isNULL(cRs, "TAGTEMPLATE", "");
	    
	    NFMessage = PubFun.isNULL(cRs, "NOTFOUNDMESSAGE", "");
	   
	    if(SPName.trim().length() > 1)
	    {
	      hSession = splitParameters(SPName);
	    }
	    
	    if(TagType.equalsIgnoreCase("SQLFORMAT") || TagType.equalsIgnoreCase("STATIC"))
	    {
	    	
	    	  if(TagValue.trim().length() < 2)
	    	  {
	    		  Return = processSubTagsInTag(TagTemplate, hSession );
	    	  }
	    	  else
	    	  {
	    		  TagValue = processSubTagsInTag(TagValue, hSession);
	    	  	  TagValue = addDynamicTags(RGPDB , AllTagsBeforeThis, TagValue, TagName);
	    		  Cursor curr_cursor = null;
	 	    	  TagValue = TagValue.replaceAll("%20"," ");
			      // "@@" after the first character selects multi-statement execution. The output
			      // is then the database error text or the unfilled template, and no rows are
			      // formatted.
			      if(TagValue.indexOf("@@") > 0)
			      {
					  RGPDB.YkodeExecuteMultipleQuery(TagValue);
					  Return =  "";
			     	  if( RGPDB.YkodeError.length() > 1)
					  {
						  Return += RGPDB.YkodeError;
					  }
					  else
					  {
					     Return = TagTemplate;
					  }
				 }
				 else
				 {
					  curr_cursor = RGPDB.YkodeFireQuery(TagValue);
				 	  Return = "";
					 if (RGPDB.YkodeError.length() > 1)
					 {
					   Return +=  RGPDB.YkodeError;
					 }
					 else
					 {
					   // iAddSrNoCnt 1 and UseTags true make SqlFormat include both the header and
					   // the footer.
					   Return +=  SqlFormat(curr_cursor, cRs, hSession, 1, true);
					 }
					 if (curr_cursor != null) curr_cursor.close();
				 }
	    	  }
	 
	    }
	    else
	    	if(TagType.equals("COMMAND"))
	    	{
	    		 TagValue = processSubTagsInTag(TagValue, hSession);
	    		 TagValue = addDynamicTags(RGPDB , AllTagsBeforeThis, TagValue, TagName);
	    		 TagValue = TagValue.replaceAll("%20", " ");
	    		 RGPDB.YkodeExecuteMultipleQuery(TagValue);
	    		 TagTemplate =  processSubTagsInTag(TagTemplate, hSession);
	    		 Return = TagTemplate;
	    	}
	    	else
	    		if(TagType.equals("EMAIL") || TagType.equals("SCRIPT"))
	    		{
	    	 
	    		}
	    		else
	    		{
	    		  Return =  "Invalid Content Type - " + TagName;
	    		}
	    sRtrn = PubFun.replaceAll(TagName, Return, aTagName, true);
	  }  
	  catch(Exception e)
	  {
		  sRtrn = PubFun.replaceAll(TagName, e.toString(), aTagName, true);
	  }

	    return sRtrn;
	   }
	   
	   /**
	    * EXEC_CHKFILE returns the FILE parameter when that path exists on disk, otherwise the
	    * DEFAULT parameter. EXEC_FILENAME returns the text after the last '/', so
	    * FILE=/data/x/pic.png gives "pic.png". Parameter values pass through PubFun.quote in
	    * splitParameters. For any name other than these two, the result is "".
	    */
	   private String ExecuteFunction(String sFunName, String sParas) 
	   {
	    String sRtrn = "";
	    Hashtable<String, String> hSession = new Hashtable<String, String>();
	    
	    if(sParas.trim().length() > 1)
	    {
	      hSession = splitParameters(sParas);
	    }
		    if(sFunName.equalsIgnoreCase("EXEC_CHKFILE"))
		    {
		    	String sFile = GetHashData(hSession, "FILE");
		    	File sFileObj = new File(sFile);
		    	if(sFileObj.exists())
		    		sRtrn = sFile;
		    	else
		    		sRtrn = GetHashData(hSession, "DEFAULT");
		    }
		    else
		    	if(sFunName.equalsIgnoreCase("EXEC_FILEHEIGHT"))
		    	{
		    	}
		    	else
		    		if(sFunName.equalsIgnoreCase("EXEC_ISGPSENABLED"))
		    		{
		    		}
		    		else
		    			if(sFunName.equalsIgnoreCase("EXEC_FILENAME"))
		    			{
		    				String sFile = GetHashData(hSession, "FILE");
		    				if(sFile.length() > 0 && sFile.indexOf("/") >= 0)
		    				{
		    					return sFile.substring(sFile.lastIndexOf("/") + 1);
		    				}
		    				return "Tag:Exec_FileName:Invalid File Name";
		    			}

	    return sRtrn;
	  }

	 
	   // Replaces %%NAME%% placeholders from the session, the tag parameters or the request data
	   public final String processSubTagsInTag(String TagContent, Hashtable<String, String> hSession )
	  {
	  	String sRtnStr = TagContent;
	  	String SearchFor = "";
	  	String SearchValue = "";
	  	 
		    	 SearchFor = "%%";
		    	 String[] ArrTags = findTagList(TagContent , SearchFor);
		      	 if(ArrTags  == null)  
		        	 return sRtnStr;
		    
		      	 for(int i = 0; i < ArrTags.length; i++)
		        {
		    	        SearchFor = ArrTags[i].toUpperCase().trim();
		    	        if(SearchFor.length() > 0)
		    	        {
		    	          try 
		    	          {
		    	            if(MySession.containsKey(SearchFor))
		                    SearchValue =  MySession.get(SearchFor);
		        	        else
		        	        	if(hSession.containsKey(SearchFor))
			                       SearchValue = hSession.get(SearchFor);
	          	            else
	          	        	   if(MyRequestData.containsKey(SearchFor))
		                      SearchValue = MyRequestData.get(SearchFor);
	          	               else
	          	            	  if(!SearchFor.equalsIgnoreCase("srno"))
	                       	       SearchValue = "";
	          	            	  else
	          	            	   continue;
	          	            SearchValue = PubFun.DecodeUrl(SearchValue);
		        	        sRtnStr =  sRtnStr.replaceAll("(?i)%%" + SearchFor + "%%", SearchValue);
		        	      }
		    	          catch(Exception e)
		    	          {
	            	        // A value that replaceAll cannot use as a replacement string, such as
	            	        // one containing '$', lands here. The placeholder then receives the
	            	        // literal word SearchValue, the name and the exception text.
	            	        sRtnStr = sRtnStr.replaceAll("(?i)%%" + SearchFor + "%%", "" + "SearchValue" +SearchFor + e.toString());
	          	          }
		              } 
		        }
		    	 
		    	  // Runs after substitution, so "~~NAME~~" in content survives this pass and
		    	  // becomes %%NAME%% for a later pass.
		    	  sRtnStr = sRtnStr.replaceAll("~~","%%");
	     return sRtnStr;
	   }
	   
	  /**
	   * tag_value is the tag's own row and supplies the template, paging and color settings;
	   * curr_cursor holds the query result. A null result cursor yields the not-found message with
	   * its placeholders filled and the header/footer delimiter removed. When that message is
	   * empty and ADDTABLE is 1, it yields "No Records Found.", all gated by PubFun.isNULLChk.
	   */
	  public final String SqlFormat(Cursor curr_cursor,Cursor tag_value,Hashtable<String, String> HRequest, int iAddSrNoCnt, boolean UseTags ) 
	  {
	   String sHDR = "";
	   String sFtr = "";
	   String sSQLRtrn = "";
	   
	   try
	   {
	    String sTemplate = PubFun.isNULLAndEmpty(tag_value, "TAGTEMPLATE", "");
	    String AddTable;
	    if(PubFun.isNULLAndEmpty(tag_value, "ADDTABLE", "0").trim().equals("1"))
	      AddTable = "Y";
	    else
	      AddTable = "N";
	    
	    if(curr_cursor == null)
	    {
	      String sNotFound = "";
	      if(!PubFun.isNULLChk(tag_value, "NOTFOUNDMESSAGE"))
	      {
	        if(PubFun.isNULLAndEmpty(tag_value, "NOTFOUNDMESSAGE", "").length() > 0)
	          sNotFound = processSubTagsInTag(PubFun.isNULLAndEmpty(tag_value, "NOTFOUNDMESSAGE", "").replace(HeaderFooterDeli, ""), HRequest);
	        else
	          if(AddTable.equals("Y"))
	            sNotFound = "No Records Found.";
	      }
	      return sNotFound;
	    }
	    
	    int RecCnt = curr_cursor.getCount();
	    // Rows per page come from NOOFROWS, overridden by the request value DY_My_noofrows; 0
	    // means no paging. A NOOFCOLS above 0 switches to the RIGHT layout, with that many records
	    // per table row.
	    int RCOL = PubFun.isNULLAndEmpty(tag_value, "NOOFROWS", "0").trim().equals("0") ? 0 
	    		: Integer.parseInt(PubFun.isNULLAndEmpty(tag_value, "NOOFROWS", "0").trim());
	    if(!getRequest("DY_My_noofrows").equals(""))
	      RCOL = Integer.parseInt(getRequest("DY_My_noofrows"));
	    
	    int iCols;
	    if(PubFun.isNULLAndEmpty(tag_value, "NOOFCOLS", "0").trim().equals("0"))
	      iCols = 0;
	    else
	      iCols = Integer.parseInt(PubFun.isNULLAndEmpty(tag_value, "NOOFCOLS", "0").trim());
	    
	    // template layout: header [<$>]HF row template [<$>]HF footer
	    if((sTemplate.indexOf(HeaderFooterDeli) + 1) > 0)
	    {
	      // For example, "H[<$>]HFR[<$>]HFF" gives header H, row template R and footer F. With
	      // only one delimiter, as in "H[<$>]HFR", the result is header H, row R and no footer.
	      sHDR = sTemplate.substring(0, sTemplate.indexOf(HeaderFooterDeli));
	      sTemplate = sTemplate.substring(sTemplate.indexOf(HeaderFooterDeli) + HeaderFooterDeliLen);
	    }
	    if((sTemplate.indexOf(HeaderFooterDeli) + 1) > 0)
	    {
	      sFtr = sTemplate.substring(sTemplate.indexOf(HeaderFooterDeli) + HeaderFooterDeliLen);
	      sTemplate = sTemplate.substring(0, sTemplate.indexOf(HeaderFooterDeli));
	    }
	    
	    // Each non-empty TDCOLOR value becomes a bgcolor attribute. The two attributes alternate
	    // between rows, either in generated tr tags or through %%BGCOLOR%% in a row template.
	    String sColor1 = PubFun.isNULLAndEmpty(tag_value, "TDCOLOR1", "").trim().equals("") ? ""
	    		: "bgcolor='" + PubFun.isNULLAndEmpty(tag_value, "TDCOLOR1", "").trim() + "'";
	    String sColor2 = PubFun.isNULLAndEmpty(tag_value, "TDCOLOR2", "").trim().equals("") ? ""
	    		: "bgcolor='" + PubFun.isNULLAndEmpty(tag_value, "TDCOLOR2", "").trim() + "'";
	    String sDirection = iCols == 0 ? "DOWN" : "RIGHT";
	    
	    int iPageNo;
	    // The page number arrives as the hidden field posted by the form that
	    // makeSqlReportPageLinks emits; the default is page 1.
	    if(getRequest("sqlreportpagenumber").equals(""))
	      iPageNo = 1;
	    else
	      iPageNo = Integer.parseInt(getRequest("sqlreportpagenumber"));
	    
	    String sSFLinks;
	    int iStartSNO;
	    if(RCOL > 0)
	    {
	      // For example, with 23 records, 10 per page and page 3: 23 > 20, so the cursor moves to
	      // row 20, and the page count is (23+9)/10 = 3. Asking for page 4 fails the test and
	      // starts at row 0, while the links still show page 4.
	      if(RecCnt > (iPageNo - 1) * RCOL && iPageNo > 1)
	      {
	        iStartSNO = (iPageNo - 1) * RCOL;
	        curr_cursor.moveToPosition(iStartSNO);
	      }
	      else
	        iStartSNO = 0;
	      sSFLinks = makeSqlReportPageLinks((RecCnt + RCOL - 1) / RCOL, iPageNo, RecCnt, "");
	    }
	    else
	    {
	      sSFLinks = "";
	      iStartSNO = 0;
	    }
	    
	    String sPageLinks;
	    if(RCOL > 0 && sHDR.length() > 0)
	      sPageLinks = "<p align=center width='100%'> %%PAGELINKS%% </p>";
	    else
	      sPageLinks = "";
	    
	    // When ADDTABLE is 1 and the template has no header or footer, a scrolling bordered table
	    // is generated. In DOWN layout it gets a title row with one cell per column, whose ids are
	    // NAME_0.
	    if(AddTable.equals("Y") && sHDR.trim().length() < 1 && sFtr.trim().length() < 1)
	    { 
	      sHDR = "<div style='overflow:scroll;'><table border=1 cellspacing = 0 cellpadding = 0 bordercolor='FFAE17' style=\"border-collapse:collapse\"; > " + sPageLinks;   
	      if(sDirection.equals("DOWN"))
	      {
	        String sHDRToBeUsed = sHDR + "<TR height=25  bgcolor='FFF2C1'>";
	        for(int i = 0; i < curr_cursor.getColumnCount(); i++)
	        {
	          sHDRToBeUsed = (sHDRToBeUsed + "<Td id='%%COLNAME%%_%%IDROWNO%%'>&nbsp;<b>" + curr_cursor.getColumnName(i) + "&nbsp;</b></td>")
	        		  .replaceAll("%%COLNAME%%", curr_cursor.getColumnName(i))
	        		  .replaceAll("%%IDROWNO%%", "0");
	        }
	        sHDR = sHDRToBeUsed + "</TR>";
	      }
	    }
	    
	    // The generated table is closed by a default footer only when no footer text was supplied.
	    String sFooter = AddTable.equals("Y") && sFtr.trim().length() < 1 ? "</table></div>" : sFtr;
	    String sHDRToBeUsed = "" + sHDR.replaceAll("%%PAGELINKS%%", sSFLinks);
	    String sFtrToBeUsed = sFooter.replaceAll("%%PAGELINKS%%", sSFLinks);
	    for(int i = 0; i < curr_cursor.getColumnCount(); i++)
	    {
	      // Replaces each %%COLUMN%% in the header with the column's own name, so a custom header
	      // can echo the column titles.
	      sHDRToBeUsed = PubFun.replaceAll("%%" + curr_cursor.getColumnName(i) + "%%", curr_cursor.getColumnName(i), sHDRToBeUsed, false);
	    }
	    
	    // The header is included only when iAddSrNoCnt is 1 and the footer only when UseTags is
	    // true. Header, rows and footer all go through placeholder filling with the tag
	    // parameters.
	    sSQLRtrn = (iAddSrNoCnt == 1 ? processSubTagsInTag(sHDRToBeUsed, HRequest) : "")
	    		+ processSubTagsInTag(sql_FormatDataSet(curr_cursor, sTemplate, AddTable, RCOL, iCols, sDirection, sColor1, sColor2, iStartSNO), HRequest);
	    if(UseTags)
	      sSQLRtrn = sSQLRtrn + processSubTagsInTag(sFtrToBeUsed, HRequest);
	  }
	  catch(Exception e)
	  {
	      // Any failure, such as a non-numeric NOOFROWS or page number, makes the exception text
	      // the tag output.
	      Logger.log("Error in SqlFormat " + e.toString(), true);
	      sSQLRtrn = e.toString();
	  }
	  return sSQLRtrn;
	  }
	  
	  /**
	   * Emits records starting at the cursor's current position and stops at the cursor's end or
	   * after iMaxDispRec records. iRecIndex starts at 1, so with 10 rows per page the loop ends
	   * when it reaches 11. The early return tests the whole result's count, not the rows left
	   * after the paging move.
	   */
	  public final String sql_FormatDataSet(Cursor rs, String sTemplate, String AddTable, int RCOL, int iCols, String sDirection, String sColor1, String sColor2, int iStartSNO)
	  {
	    String sFirstRow = "";
	    String sTdOpenTag = "";
	    String sEndRow = "";
	    String sTdCloseTag = "";
	    String sSecondRow = "";
	    
	    if (rs.getCount() < 1) return "";
	    
	    String Template;
	    if(sTemplate.length() < 1)
	      Template = "";
	    else
	      Template = sTemplate;
	    
	    // Generated tr tags and row colors apply only to an auto-table in DOWN layout without a
	    // row template. td tags are added for any auto-table without a template.
	    if(AddTable.equals("Y") && sDirection.equals("DOWN") && Template.equals(""))
	      sFirstRow = "<tr " + sColor1 + " width = 8 height=20>";
	    if(AddTable.equals("Y") && sDirection.equals("DOWN") && Template.equals(""))
	      sSecondRow = "<tr " + sColor2 + " width = 8 height=20>";
	    if(AddTable.equals("Y") && sDirection.equals("DOWN") && Template.equals(""))
	      sEndRow = "</tr>";
	    if(AddTable.equals("Y") && Template.equals(""))
	      sTdOpenTag = "<td id='%%COLNAME%%_%%IDROWNO%%'>";
	    if(AddTable.equals("Y") && Template.equals(""))
	      sTdCloseTag = "</td>";
	    
	    int iMaxDispRec = RCOL;
	    if(RCOL < 1)
	      iMaxDispRec = rs.getCount();
	    
	    String sRtrnStr = "";
	    int iAlternate = 0;
	    int iRecIndex = 1;
	    do
	    {
	      String sRow;
	      if(iAlternate == 0)
	        sRow = sRtrnStr + sFirstRow;
	      else
	        sRow = sRtrnStr + sSecondRow;
	      
	      if(Template.length() < 1)
	      {
	        for(int i = 0; i < rs.getColumnCount(); i++)
	        {
	          String sCell;
	          // An empty value becomes a non-breaking space so the cell keeps its shape. Cell ids
	          // read COLUMN_rowindex, for example PRICE_3 for the third record shown.
	          if(PubFun.isNULL(rs, rs.getColumnName(i), "").equals(""))
	            sCell = sTdOpenTag + "&nbsp" + sTdCloseTag;
	          else
	            sCell = sTdOpenTag + PubFun.isNULL(rs, rs.getColumnName(i), "").trim() + sTdCloseTag;
	          sRow = sRow + sCell.replaceAll("%%COLNAME%%", rs.getColumnName(i))
	        		  .replaceAll("%%IDROWNO%%", String.valueOf(iRecIndex));
	        }
	      }
	      else
	      {
	        // SRNO continues across pages: with a start of 20, the first record shown is numbered
	        // 21.
	        String sRecTemplate = Template.replaceAll("(?i)%%SRNO%%", String.valueOf(iStartSNO + iRecIndex));
	        sRow = sRow + applyTemplateToThisRecord(rs,
	        		iAlternate == 0 ? sRecTemplate.replaceAll("%%BGCOLOR%%", sColor1) : sRecTemplate.replaceAll("%%BGCOLOR%%", sColor2));
	      }
	      sRtrnStr = sRow + sEndRow;
	      // start a new table row after every iCols records in RIGHT layout
	      if(!sDirection.equals("DOWN") && iCols > 0 && iRecIndex % iCols == 0)
	        sRtrnStr = sRtrnStr + "</tr><tr>";
	      iRecIndex++;
	      // Toggles between 0 and 1, switching the row color on each record.
	      iAlternate ^= 1;
	    } while (rs.moveToNext() && iRecIndex <= iMaxDispRec);
	    
	    if(AddTable.equals("Y") && !sDirection.equals("DOWN") && iCols > 0)
	      sRtrnStr = sRtrnStr + "</tr>";
	    // The closing tag is appended for every auto-table, even in RIGHT layout after the row
	    // close above.
	    return AddTable.equals("Y") ? sRtrnStr + "</TR>" : sRtrnStr;
	  }

	  /**
	   * Emits a hidden form that posts sqlreportpagenumber, a script function that submits it, the
	   * "Page X of N" text, numbered links with the current page in bold, and previous/next
	   * arrows. Arrows are links only where a neighbouring page exists; the next arrow also needs
	   * more than 2 records.
	   */
	  public final String makeSqlReportPageLinks(int PageCount ,int FROMWHICHPAGE ,int rccount, String Scripts)
	      {
	    String sSFLinks = "";
	    
	    try
	    {
	    String sFormCustom = Scripts;
	    sSFLinks = sFormCustom +   "<form name = 'tagsqlreport_autosubmit' action = '  ' method = post >";
	    sSFLinks = sSFLinks + "<input type = 'hidden' name =  'sqlreportpagenumber' value = '1'> " ;
	    sSFLinks = sSFLinks + "</form>";          
	    sSFLinks = sSFLinks + "<SCRIPT LANGUAGE='javascript'>\r\n";
	    sSFLinks = sSFLinks + "function MakeSqlReportPageLinkSubmit(i)\r\n{\r\n";
	    sSFLinks = sSFLinks + "document.tagsqlreport_autosubmit.sqlreportpagenumber.value = i;\r\n";
	    sSFLinks = sSFLinks + "document.tagsqlreport_autosubmit.submit();  \r\n}\r\n</SCRIPT>\r\n"; 
	    sSFLinks += ("Page <B>" + FROMWHICHPAGE + "</B> of " + PageCount + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Select Page : %%PREVIOUSPAGE%% ");
	    int i = 0; 
	    int j = 0;
	    int iEndVal = 0;
	    
	    // show at most a window of pages around the current one
	    if(PageCount > 10) 
	      { 
	         i = FROMWHICHPAGE - 5;
	         j = FROMWHICHPAGE + 5;
	         if(i < 1)
	           { j = j + (i * -1);
	             i = 1; }
	         if(j >= PageCount)
	           { i =  i - (j - PageCount - 1);
	             j = PageCount; }
	       }
	       else { j = PageCount; i = 1; }
	         
	      for(iEndVal = i; iEndVal <= j ; iEndVal++)
	       {
	         if(FROMWHICHPAGE == iEndVal)
	            sSFLinks += ("<b>&nbsp;" + iEndVal + "&nbsp;</b>");
	         else
	            sSFLinks += ("&nbsp;<a href='javascript:MakeSqlReportPageLinkSubmit(" + iEndVal + ")'>" + iEndVal + "</a>&nbsp;"  );
	        // A line break follows every page number divisible by 20, so long link rows wrap.
	        if((iEndVal % 20) == 0) sSFLinks += "<BR>"; 
	        
	 }    
	    
	 sSFLinks += "%%NEXTPAGE%%";
	 String sPrevious;
	 if(FROMWHICHPAGE > 1)
	   sPrevious = "<A href='javascript:MakeSqlReportPageLinkSubmit(" + String.valueOf(FROMWHICHPAGE - 1) + ")'><img src='./dyimg/leftarrow.gif' border=0 align= 'absbottom'></A>" ;
	 else
	   sPrevious = "<img src='./dyimg/leftarrow.gif' border=0 align= 'absbottom'>";
	
	        if(FROMWHICHPAGE < PageCount && rccount > 2)
	        {
	   String sTemp = "<A href='javascript:MakeSqlReportPageLinkSubmit(" + String.valueOf(FROMWHICHPAGE + 1) + ")'><img src='./dyimg/rightarrow.gif' border=0 align= 'absbottom'></A>" ;
	   sSFLinks = sSFLinks.replaceAll("%%NEXTPAGE%%" , sTemp);
	        }
	        else sSFLinks = sSFLinks.replaceAll("%%NEXTPAGE%%" , "<img src='./dyimg/rightarrow.gif' border=0 align= 'absbottom'>");  
	    
	   sSFLinks = sSFLinks.replaceAll("%%PREVIOUSPAGE%%" , sPrevious);
	}
	catch(Exception es)
	{
		Logger.log(es.toString(), true);
		sSFLinks = es.toString();
	}
	 return sSFLinks;
	}
	
	  // Fills %%COLUMN%% placeholders with the values of the current record
	  public final String applyTemplateToThisRecord(Cursor rs, String sTemplate)
	  {
	    String sRtrn = sTemplate;
	    String sPrevColName = "";
	    int i = 0;
	    while(i < rs.getColumnCount())
	    {
	      String columnName = rs.getColumnName(i);
	      String sValue = PubFun.isNULL(rs, columnName, "").trim();
	      if(sValue.equals(""))
	      {
	        sRtrn = PubFun.replaceAll("%%" + columnName + "%%", "", sRtrn, false);
	      }
	      else
	      {
	        if((sValue.indexOf("textarea") + 1) > 0)
	        {
	          sValue = sValue.replaceAll("(?i)<textarea", "<\\$\\$TA\\$\\$>").replaceAll("(?i)< textarea", "<\\$\\$TA\\$\\$>")
	        		  .replaceAll("(?i)</textarea", "</\\$\\$TA\\$\\$>");
	        }
	        // a repeated column name is addressed as %%NAME<index>%%
	        if(columnName.equals(sPrevColName))
	          sRtrn = PubFun.replaceAll("%%" + columnName + String.valueOf(i) + "%%", sValue, sRtrn, true);
	        else
	          sRtrn = PubFun.replaceAll("%%" + columnName + "%%", sValue, sRtrn, true);
	      }
	      i++;
	      sPrevColName = columnName;
	    }
	    return sRtrn;
	  }
	
	  /**
	   * For each record from the current position, fills the template with the record number and
	   * the columns. The merged text is split at the first tag delimiter into subject and body,
	   * and SendMail is called with the mailfrom and mailto columns. Templates of one character or
	   * less send nothing, but the count still advances.
	   */
	  public final String mergeAndMail(Cursor rs, String sTemplate)
	  {
	    if(rs.getCount() < 1)
	      return "No Records To Send Email";
	    
	    int iRecNo = 1;
	    do
	    {
	      if(sTemplate.length() > 1)
	      {
	        String sMail = applyTemplateToThisRecord(rs, sTemplate.replaceAll("(?i)%%SRNO%%", String.valueOf(iRecNo)));
	        String sFromAdd = PubFun.isNULL(rs, "mailfrom", "");
	        String sToAdd = PubFun.isNULL(rs, "mailto", "");
	        // subject and body are separated by the tag delimiter
	        String sBody = sMail.substring(sMail.indexOf(TagDelimeter) + TagDeliLen);
	        SendMail(sFromAdd, sToAdd, sMail.substring(0, sMail.indexOf(TagDelimeter)), sBody);
	      }
	      iRecNo++;
	    } while(rs.moveToNext());
	    return "Records Processed";
	  }
	
	 public final void SendMail(String sFromAdd, String sToAdd, String sSubject, String sBody)   
	  {	   
	  }

	  /**
	   * Reads the stored query of the tag named by the request value dypage and fills its
	   * placeholders. When the quoted result equals the session's LastQueryExecuted, it returns
	   * true without running anything. Escaped markers are restored after filling, so [~^%^~] and
	   * [~^$^~] survive scanVariables and become %% and the tag delimiter. Success requires an
	   * empty database error, and the executed text is then remembered in the session.
	   */
	  public final boolean genericAddToDB(VMS3DB RGPDB) 
	  {
	   boolean sRtrn = false;
	   String sQueryToExec = "";   
	   try
	   {
	     sRtrn = false;
	     String sSQLPageName =  "select dyquery from " + TagNameTableName + " where upper(ltrim(rtrim(tagname))) = upper(ltrim(rtrim('" + getRequest("dypage").trim().replace("'", "''") + "')))";
	     
	     sQueryToExec = RGPDB.GetColValue(sSQLPageName);
	     sQueryToExec = scanVariables(sQueryToExec);  
	     // avoids a double entry when the form is refreshed
	     if(PubFun.quote(sQueryToExec).equals(getSession("LastQueryExecuted")))
	       return true;
	             
	     sQueryToExec = sQueryToExec.replace("[~^%^~]","%%");  
	     sQueryToExec = PubFun.replaceAll("[~^$^~]" , TagDelimeter , sQueryToExec, true);   
	     
	     RGPDB.YkodeExecuteQuery(sQueryToExec);
	     
	     if (RGPDB.YkodeError.length() <= 0)
	     {
	       sRtrn = true;
	       setMySession("LastQueryExecuted" , sQueryToExec);
	     }
	   } 
	   catch(Exception  ex)
	   {
	     YkodeError = ex.toString();
	   }     
	  return sRtrn;
	 }
	
	  // Replaces %%NAME%% placeholders with session or request values; unknown names become null
	  public final String scanVariables(String sURL )
	  {
	   String sNamesToLookFor [];
	   try
	   {
	     sNamesToLookFor = findTagList(sURL, "%%");
	   }
	   catch(Exception ex)
	   {
	     return null;
	   }
	   try
	   {
	    int iEndVal = sNamesToLookFor.length - 1;
	    String sRtnStr  = sURL;
	   
	    for(int i = 0 ; i <= iEndVal ; i++)
	    {
	    	String sKey = sNamesToLookFor[i].trim();
	    	String sValueToSet = "%%" + sNamesToLookFor[i].trim() + "%%";
	    	String thValue = "null";
	      if(sKey.length() > 1)
	      {
	        if (MySession.containsKey(sKey)) thValue = getSession(sKey);
	        else
	        	if (MyRequestData.containsKey(sKey)) thValue = getRequest(sKey);
	        // Textarea markers written by applyTemplateToThisRecord are turned back into real tags
	        // here.
	        String RplcTxt = thValue.replaceAll("(?i)<\\$\\$TA\\$\\$>", "<textarea").replaceAll("(?i)</\\$\\$TA\\$\\$>", "</TextArea");
	        // a quoted placeholder without value becomes an unquoted null
	        if(RplcTxt.equals("null"))
	          sRtnStr = sRtnStr.replaceAll("'" + sValueToSet + "'", RplcTxt);
	        // quoteReplacement keeps '$' and '\' in values literal. For example, "id='%%ID%%'"
	        // with no value becomes "id=null".
	        sRtnStr = sRtnStr.replaceAll(sValueToSet, Matcher.quoteReplacement(RplcTxt));
	      }
	    }
	    return sRtnStr;
	    }
	    catch(Exception  ex)
	    { }
	   
	   return sURL;
	  }

	   /**
	    * Splits at '&', then at the first '=' of each piece: "a=1&b=x=y" gives A mapped to
	    * quote("1") and B mapped to quote("x=y"). Names are trimmed and upper-cased, pieces
	    * without '=' are dropped, and a repeated name keeps its last value.
	    */
	   public final Hashtable<String, String> splitParameters(String sParameters)
	  {
	     String[] arrPara = sParameters.split("&");
	      
	     int iUBoundSplit = arrPara.length - 1;

	     String sVar = "";
	     String sVal = "";
	     
	     Hashtable<String,String> tmpHash = new Hashtable<String,String>();
	     
	     for(int i = 0; i <= iUBoundSplit; i++)
	     {
	           String toSplit = arrPara[i];
	           if(((toSplit.indexOf("=") + 1) > 0))
	           {
		      	   sVar = toSplit.substring(0, toSplit.indexOf("="));
		      	   sVal = toSplit.substring(toSplit.indexOf("=") + 1);
		      	   sVar = sVar.trim().toUpperCase();
		      	   sVal =PubFun.quote(sVal);
		      	   tmpHash.put(sVar,sVal);
	           }   
	     }     
	     
	     return tmpHash;
	   }
	   
	                      
	  
	 /**
	  * Loads the raw page template and points %%s_htmlpath%% at the HTML folder before scanning,
	  * so that name is not rendered as a tag. Every other %%name%% is rendered through createTag,
	  * with %%page%% standing for the requested tag. A template without placeholders makes the
	  * page the tag output alone. The page is written to TagName.html and loaded into the WebView;
	  * the return value is false when writing the file fails or an error is caught.
	  */
	 public final Boolean ShowTag(String Tag, String RequestData, WebView wv, Context cc)
	  {
		  String temp = "";
		  String HTML_TagOutput = "";
		  String RPTS[] = null;
		  String currTag = "";
		  
		  try
		  {
			  CheckCSSFiles();
			  temp = PubFun.GetRawFileInString(R.raw.tagtemplate, cc);
			  temp = PubFun.replaceAll("%%s_htmlpath%%", "file://" +  PubVar.AppSettings.AppHtmlPath, temp, true);
			  RPTS = findTagList(temp, "%%");
			  
			  if(RPTS == null) 
			  {
				  temp = createTag(VMS3DB.getInstance(cc), Tag , "G", Tag, "N", RequestData, Tag, Tag);
			  }
		      else 
		      {
		        for(int i = 0; i < RPTS.length; i++)
		        {
		        	currTag = "%%" + RPTS[i] + "%%";
		        	if(RPTS[i].equalsIgnoreCase("page"))
		        		RPTS[i] = Tag;
		        	
		            HTML_TagOutput = createTag(VMS3DB.getInstance(cc), RPTS[i], "G", RPTS[i], "N", RequestData, RPTS[i], RPTS[i]);
		            temp = PubFun.replaceAll(currTag, HTML_TagOutput, temp,true);
		        }
		      }
		      
		     String sFinalFilePath = CreateHTMLFile(temp , "TagName");
		     
		     if(sFinalFilePath.length() > 0)
		     {
		    	 wv.loadUrl("file://" + sFinalFilePath);
		    	 return true;
		     }
		     else
		     {
		    	 
		    	 Toast.makeText(cc, "Error Creating Page Content...Contact VMS Support Team", Toast.LENGTH_LONG).show();
		         return false;
		     }
		      
		  }
	    catch(Exception e)
	    {

	    	Logger.log("Error " + e.toString(), true);
	    	Toast.makeText(cc, "Ykode:Error ShowTag Tag..." + Tag + " " + e.toString(),  Toast.LENGTH_LONG).show();
	    	return false;
	    }
	     
	 }
	  
	 /**
	  * Renders one tag without the page template. createTag already turns its own failures into
	  * text, and this catch returns any other error as "Error ..." text.
	  */
	 public String GetTag(String Tag, String RequestData, Context cc)
	 {
		 try
		 {
			 return createTag(VMS3DB.getInstance(cc), Tag, "G", Tag, "N", RequestData, Tag, Tag);
		 }
		 catch(Exception e)
		 {
			 Logger.log("Error " + e.toString(), true);
			 return "Error " + e.toString();
		 }
	 }
	  
	/**
	 * Writes the content to AppHtmlPath/NAME.html and returns that path. It returns "" when
	 * PubFun.CreateFile returns an empty result or throws.
	 */
	private String CreateHTMLFile(String sContent, String HTMLFileName)
	{
		try
	    {
			String sPathOfHTMLFile = PubVar.AppSettings.AppHtmlPath + "/" + HTMLFileName + ".html";
			String sFinalFilePath = PubFun.CreateFile(sContent, PubVar.AppSettings.AppHtmlPath, sPathOfHTMLFile);
		    if(sFinalFilePath.length() > 0)
		    	return sPathOfHTMLFile;
		    else
		    	return "";
	    }
	    catch(Exception e)
	    {
	    	Logger.log("error in CreateHTMLFILE YKODEMINI" + e.toString(), true);
	    }
		
		return "";
	} 
	
	}
