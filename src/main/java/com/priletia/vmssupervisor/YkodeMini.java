/*
 * Builds HTML pages from a database query and a text template. CreateTag runs the SQL, takes its
 * template from a raw resource or builds one from the result columns, and splits it at the [<$>]HF
 * markers into header, body and footer, plus an optional NOTFOUND section. The body is repeated
 * once per result row, with column, %%SRNO%% and %%ALTCOLOR%% placeholders filled in, and
 * query-string parameters then fill the remaining %%KEY%% placeholders. The two hashtables hold
 * per-call state, so PrepareParameters and PrepareHeaderFooterTemplate must run before the row
 * expansion that reads them. The page is either returned as a string or written to an .html file
 * under the app's external storage folder.
 */
package com.priletia.vmssupervisor;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Use For Creating HTML Pages Dynamically Format should for Replacement Should be - <NOTFOUND>No Records were found</NOTFOUND>  <table   class="pure-table pure-table-bordered pure-table-striped">				
<thead><tr><td>%%SRNO%%</td><td>%%MONDAY%%</td><td>%%TUESDAY%%</td><td>%%WEDNESDAY%%</td><td>%%THURSDAY%%</td><td>%%FRIDAY%%</td></tr></thead>
<tbody [<$>]HF
[<$>]HF                   
</tbody>
</table>  

 */

@SuppressWarnings("ALL")
public class YkodeMini {
    final String TagSrNo="%%SRNO%%";
    /**
     * Placeholder for each row's stripe class. Odd rows get TagAlterNateColor2 and even rows get
     * TagAlterNateColor1.
     */
    final String TagAltColor="%%ALTCOLOR%%";
    final String TagDelimeter="[<$>]";
    /**
     * Splits a template into header, body and footer. The text between the first two occurrences
     * becomes the row body.
     */
    final String TagHFDelimeter="[<$>]HF";
    final int TagLength=5;
    final String TagHeader="HEADER";
    /**
     * Used only as a hashtable key, so its spelling only has to match between the put and get
     * calls.
     */
    final String TagFooter="FOOOTER";
    final String TagBody="BODY";
    final String TagNotFound="NOTFOUND";
    final String TagAlterNateColor1="";
    /**
     * Row 1, 3, 5... receive this class, while rows 2, 4... receive the empty TagAlterNateColor1,
     * which produces striped tables.
     */
    final String TagAlterNateColor2="class=\"pure-table-odd\"";

    /**
     * Both paths are computed once, when the object is constructed, from the external storage root
     * and the configured app name.
     */
    final String InputDirectoryPath=Environment.getExternalStorageDirectory().toString()+"/"+ PubVar.AppSettings.AppName+"/TagFiles";
    final String OutPutDirectoryPath=Environment.getExternalStorageDirectory().toString()+"/"+ PubVar.AppSettings.AppName+"/TagOutFiles";
    /**
     * Parameters holds the query-string values with uppercased keys, and HeaderFooterBodyTemplate
     * holds the four template sections under the Tag* keys. CreateTag clears and refills both on
     * every call, so nothing carries over from one page to the next.
     */
    Hashtable<String,String> Parameters=new Hashtable<>();
    Hashtable<String,String> HeaderFooterBodyTemplate=new Hashtable<>();

    VMS3DB DB_YkodeMini;

    public YkodeMini() {

        // The database helper comes from a shared getInstance accessor that uses the application
        // context, not a context tied to a caller.
        DB_YkodeMini = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
    }

    /**
     * Copies a raw resource byte for byte into _FileNameWithPath/_FileName. Failures are only
     * logged, so the caller gets no signal if the copy did not happen.
     */
    private void CreateFile (int RawResourceID, String _FileNameWithPath,String _FileName) {
        try {
            InputStream is = PubVar.AppSettings.AppContext.getResources().openRawResource(RawResourceID);
            FileOutputStream fos = new FileOutputStream(new File( _FileNameWithPath, _FileName));
            // create a buffer
            byte[] buffer = new byte[1024];
            int len = 0;
            // read resource contents and write them to the output file.
            try {
                while( (len = is.read(buffer)) > 0 ){
                    fos.write(buffer, 0, len);
                }
            } finally {
                is.close(); // close input and output streams
                fos.close();
            }
        } catch (Exception e) {
            Logger.log("[YkodeMini] *ERROR* IN CreateFile :: error = " + e.toString(), true);
        }
    }

    private void CreateImage(Bitmap _Bitmap, String _FileNameWithPath,String _FileName) {
        FileOutputStream output;
        try {
            File file = new File(_FileNameWithPath, _FileName);
            // open image in OutputStream
            output = new FileOutputStream(file);
            // Writes the bitmap as PNG. The caller receives no result, and errors only reach the
            // log.
            _Bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
        } catch (Exception e) {
            Logger.log("[YkodeMini] *ERROR* IN $CreateImage$ :: error = " + e.toString(), true);
        }
    }

    /**
     * Returns the HTML string when _OutFileNamePath is "GET". Otherwise it returns the path of the
     * written .html file, or "" if writing failed. If an exception escapes before that point, it
     * returns _OutFileNamePath unchanged.
     */
    public String CreateTag(String _SQL,int _InputTagFileRawResourceID ,String _OutFileNamePath ,String _QueryString) {
        Cursor MyCursor=null;
        String InputTagString="";
        String OutPutTagString="";
        String FileName=_OutFileNamePath;
        // Parameters must be filled before any ReplaceParameters call below.
        PrepareParameters(_QueryString);
        try {
            if (_SQL.length()>0) {
                MyCursor = GetData(_SQL);
                // A non-zero resource ID wins over the cursor. Only when no template resource is
                // given is a default table layout generated from the query's column names.
                if (_InputTagFileRawResourceID!=0) {
                    InputTagString=ReadTagFile(_InputTagFileRawResourceID);
                }
                else if (MyCursor!=null) {
                    InputTagString=PrepareFormat(MyCursor);
                }
                // Example: with SQL set, resource ID 0 and a failed query, the template is "". The
                // body is then "", and because the SQL is longer than one character with a null
                // cursor, the page becomes the default not-found text.
                PrepareHeaderFooterTemplate(InputTagString);
                InputTagString = ReplaceParameters(HeaderFooterBodyTemplate.get(TagBody));

                // A query that returned no cursor yields an empty body, which routes to the
                // not-found section below.
                if (_SQL.length() > 1 && MyCursor==null) {
                    InputTagString="";
                }
                else if (MyCursor!=null) {
                    // The check is case-sensitive on the raw query string, so only an exact
                    // "TIMETABLE=Y" selects the timetable path. Both paths currently expand rows
                    // the same way.
                    if (_QueryString.contains("TIMETABLE=Y")){
                        InputTagString =CreateTimeTableTag(MyCursor,InputTagString);
                    }
                    else {
                        InputTagString = ConvertRowsWithFormat(MyCursor, InputTagString);
                    }
                }
                // An empty expansion, whether from zero rows or an error, produces only the
                // NOTFOUND section, with no header or footer around it.
                if (InputTagString.length()<1) {
                    OutPutTagString=ReplaceParameters(HeaderFooterBodyTemplate.get(TagNotFound));
                }
                else {
                    String HeaderTemplate=ReplaceParameters(HeaderFooterBodyTemplate.get(TagHeader));
                    String FooterTemplate=ReplaceParameters(HeaderFooterBodyTemplate.get(TagFooter));
                    // Parameter placeholders inside the expanded rows are filled here, after the
                    // column values, so a column placeholder takes priority when the same name is
                    // used as both.
                    InputTagString=ReplaceParameters(InputTagString);
                    OutPutTagString=HeaderTemplate+InputTagString+FooterTemplate;
                }
            }
            else {
                // With empty SQL, the raw template is returned or written as it is, with no
                // parameter replacement.
                InputTagString=ReadTagFile(_InputTagFileRawResourceID);
                OutPutTagString=InputTagString;
            }

            //Create OutPut File
            if (_OutFileNamePath.equals("GET")) {
                return OutPutTagString;
            }
            else {
                FileName=CreateHTMLFile(OutPutTagString,_OutFileNamePath);
            }
        } catch (Exception ex) {
            Logger.log("Error in Create Tag "+_OutFileNamePath+" "+ _SQL+" " +ex.toString(),true);
        } finally {
            // The cursor is closed in the finally block, so it is also closed when the "GET" path
            // returns early.
            try {
                if (MyCursor!=null) {
                    MyCursor.close();
                }
            }
            catch (Exception ex) {
                Logger.log("Error in Finally Create Tag "+_OutFileNamePath+" "+ _SQL+ex.toString(),true);
            }
        }
        return FileName;
    }
    /**
     * Reads the row at the cursor's current position, then advances until moveToNext fails, so a
     * cursor with N rows produces N copies of the body template.
     */
    public String CreateTimeTableTag(Cursor _MyCursor,String _Source) {
        String Source="";
        int RowNo=1;
        try {
            if (_MyCursor  == null || _MyCursor.getCount() <= 0) return "";
            int ColumnCount = _MyCursor.getColumnCount();
            while (_MyCursor != null) {
                // Each row starts from a fresh copy of the stored body template, not from the text
                // built so far.
                String RowSource = HeaderFooterBodyTemplate.get(TagBody);
                //In Each Row Or Each Period
                for (int colIndex = 0; colIndex < ColumnCount; colIndex++) {
                    String tempReplace = "%%" + _MyCursor.getColumnName(colIndex).toUpperCase() + "%%";
                    String TagValue = _MyCursor.getString(colIndex);
                    // A null column value clears its placeholder, and any other value is
                    // HTML-escaped before it is inserted.
                    if (TagValue==null) RowSource=PubFun.replaceAll(tempReplace,"",RowSource,true);
                    else RowSource=PubFun.replaceAll(tempReplace,TextUtils.htmlEncode(TagValue),RowSource,true);
                }
                //Replace SRNO Tag
                String TagValue = String.valueOf(RowNo);
                // Example: the third row gets "3" for %%SRNO%% and, being odd,
                // class="pure-table-odd" for %%ALTCOLOR%%.
                RowSource=RowSource.replaceAll("(?i)"+TagSrNo,TagValue);
                if ((RowNo%2)==0) {RowSource=RowSource.replaceAll("(?i)"+TagAltColor,TagAlterNateColor1);}
                else {RowSource=RowSource.replaceAll("(?i)"+TagAltColor,TagAlterNateColor2);}
                Source+=RowSource;
                RowNo++;
                if (!_MyCursor.moveToNext()) {break;}
            }
        }
        catch(Exception ex) {
            Logger.log("Error in CreateTimeTableTag "+ex.toString(),true);
        }
        return Source;
    }

    /**
     * Builds a default template when no resource is given. Columns NAME and AGE give a grey header
     * row "NAME | AGE", a body row "<tr> <td %%ALTCOLOR%%>%%NAME%%</td><td
     * %%ALTCOLOR%%>%%AGE%%</td></tr>" wrapped in two HF delimiters, and a trailing NOTFOUND
     * section.
     */
    private String PrepareFormat(Cursor _Cursor)
    {
        String Prefix="";
        String Headers="";
        String Fields="";
        String Suffix="";
        try {
            for (String ColumnName : _Cursor.getColumnNames()) {
                Prefix=Prefix + "<td bgcolor='#BBBBBB'>" + ColumnName + "</td>";
                Fields=Fields + "<td " +TagAltColor+">%%" + ColumnName + "%%</td>";
            }
            Headers="<table><thead><tr>"+Prefix+"</tr></thead><tbody>"+TagHFDelimeter+" ";
            Fields="<tr> "+Fields+"</tr>";
            // The NOTFOUND part is placed last, because PrepareHeaderFooterTemplate cuts
            // everything from <NOTFOUND> onward off the template.
            Suffix=" "+TagHFDelimeter+" </tbody></table>   <"+TagNotFound+">No Records were found</"+TagNotFound+">";
        }
        catch(Exception ex) {
            Logger.log("Error in PrepareFormat "+ex.toString(),true);
        }
       return Headers+Fields+Suffix;
    }
    /**
     * Matching is case-insensitive on %%KEY%%. Values are HTML-escaped and then passed through
     * quoteReplacement, so a "$" or "\" in a value is inserted literally instead of being read as
     * a group reference.
     */
    private String ReplaceParameters(String _Source) {
        for (String key : Parameters.keySet()){
            _Source = _Source.replaceAll("(?i)%%" + key.toUpperCase() + "%%", Matcher.quoteReplacement(TextUtils.htmlEncode(Parameters.get(key))));
        }
        return _Source;
    }

    /**
     * Same row expansion as CreateTimeTableTag. Any exception stops the expansion and returns the
     * rows built so far, which may be "".
     */
    private String ConvertRowsWithFormat(Cursor _MyCursor, String _Source) {
        String Source="";
        int RowNo=1;
        try {

            if (_MyCursor  == null || _MyCursor.getCount() <= 0) return "";
            int ColumnCount = _MyCursor.getColumnCount();

            while (_MyCursor != null) {

                String RowSource = HeaderFooterBodyTemplate.get(TagBody);
                //In Each Row Or Each Period
                for (int colIndex = 0; colIndex < ColumnCount; colIndex++) {
                    String tempReplace = "%%" + _MyCursor.getColumnName(colIndex).toUpperCase() + "%%";
                    String TagValue = _MyCursor.getString(colIndex);

                    if (TagValue==null) RowSource=PubFun.replaceAll(tempReplace,"",RowSource,true);
                    else RowSource=PubFun.replaceAll(tempReplace,TextUtils.htmlEncode(TagValue),RowSource,true);

                }
                //Replace SRNO Tag
                String TagValue = String.valueOf(RowNo);
                RowSource=RowSource.replaceAll("(?i)"+TagSrNo,TagValue);
                if ((RowNo%2)==0) {RowSource=RowSource.replaceAll("(?i)"+TagAltColor,TagAlterNateColor1);}
                else {RowSource=RowSource.replaceAll("(?i)"+TagAltColor,TagAlterNateColor2);}
                Source+=RowSource;
                RowNo++;
                if (!_MyCursor.moveToNext()) {break;}

            }
        }
        catch(Exception ex) {
            Logger.log("Error in ConvertRowsWithFormat "+ex.toString(),true);
        }
        return Source;
    }


    /**
     * Returns null when the query throws, and CreateTag treats that as the no-data case.
     */
    private Cursor GetData(String _SQL) {
        Cursor MyCursor=null;
        try {
            MyCursor = DB_YkodeMini.FireQuery(_SQL);
        }
        catch (Exception ex) {
            Logger.log("YkodeMini GetData : Error Retriving data " +_SQL+ " Error " + ex.toString(),true);
        }
        return MyCursor;
    }

    /**
     * On failure it returns the text "Missing Tag <id>" instead of throwing, and that text is then
     * used as the template body.
     */
    private String ReadTagFile(int _InputTagFileRawResourceID) {
        try {
            InputStream TagFile = PubVar.AppSettings.AppContext.getResources().openRawResource(_InputTagFileRawResourceID);
            return convertStreamToString(TagFile);
        }
        catch (Exception ex) {
            Logger.log("Error in ReadTagFile "+String.valueOf(_InputTagFileRawResourceID)+ex.toString(),true);
            return "Missing Tag "+String.valueOf(_InputTagFileRawResourceID);
        }
    }
    /**
     * Reads with the platform default charset and ends every line with "\n", whatever the original
     * line endings were. Input stops after 1000 lines, so a longer template is cut short.
     */
    private String  convertStreamToString(InputStream is){
        StringBuilder sb = new StringBuilder();
        String line = null;
        int Count=0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                Count++;
                if (Count>=1000)break;
            }
        } catch (Exception ex) {
            Logger.log("Error ConverStreamToString " + ex.toString(),true);
        }
        return sb.toString();
    }
    /**
     * Writes to OutPutDirectoryPath/_FileName.html, replacing any existing file. mkdir creates
     * only the last folder level, which is why getParentFile().mkdirs() follows to create any
     * missing ancestors.
     */
    private String CreateHTMLFile(String _Content, String _FileName) {
        try {
            String FileNamewithPath=OutPutDirectoryPath+"/"+_FileName+".html";
            File OutputDiretory=new File(OutPutDirectoryPath);
            if (!OutputDiretory.exists()) OutputDiretory.mkdir();
            File SourceFile = new File(FileNamewithPath);
            if (SourceFile.exists()) {
                SourceFile.delete();SourceFile.getParentFile().mkdirs();
            } else {
                SourceFile.getParentFile().mkdirs();
            }

            BufferedWriter bw = new BufferedWriter(new FileWriter(SourceFile, false));
            bw.append(_Content);
            bw.close();
            return FileNamewithPath;
        } catch (Exception e) {
            Logger.log("Error CreateHTMLFile " + e.toString(),true);
            return "";
        }
    }
    /**
     * Copies a raw resource to an exact file path. Unlike CreateFile, it does not create folders,
     * so the parent directory must already exist.
     */
    private void CopyRAWtoSDCard(int id, String path) {
        try {
            InputStream in = PubVar.AppSettings.AppContext.getResources().openRawResource(id);
            FileOutputStream out = new FileOutputStream(path);
            byte[] buff = new byte[1024];
            int read = 0;

            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception ex) {
            Logger.log("Error CopyRAWtoSDCard " + ex.toString(),true);
        }
    }

    /**
     * Same write as CreateHTMLFile but with a caller-given folder and full file name. It returns
     * the full path, or "" if anything failed.
     */
    private String CreateFile (String _Content,String _Path,String _FileName) {
        try {
            String FileNamewithPath=_Path+"/" + _FileName;
            File OutputDiretory=new File(_Path);
            if (!OutputDiretory.exists()) OutputDiretory.mkdirs();
            File SourceFile = new File(FileNamewithPath);
            if (SourceFile.exists()) {
                SourceFile.delete();SourceFile.getParentFile().mkdirs();
            } else {
                SourceFile.getParentFile().mkdirs();
            }

            BufferedWriter bw = new BufferedWriter(new FileWriter(SourceFile, false));
            bw.append(_Content);
            bw.close();
            return FileNamewithPath;
        } catch (Exception ex) {
            Logger.log("error in CreateFile" + ex.toString(),true);
            return "";
        }
    }
    /**
     * Collects the text between _StartTag and the next _EndTag. Every search starts from the
     * beginning of _Source, and Idx only decides when the loop stops.
     */
    private List<String> FindTags(String _Source, String _StartTag, String _EndTag) {
        int LengthOfStartTag = _StartTag.length();
        int LengthOfEndTag = _EndTag.length();
        int LengthOfSource = _Source.length();
        List<String> ListOfTags = new ArrayList<>();
        int Idx=0;
        int StartIndex=0;
        int EndIndex=0;
        while (Idx <  LengthOfSource) {
            try {
                StartIndex=_Source.indexOf(_StartTag);
                // A start tag at index 0 counts as not found here.
                if (StartIndex > 0) {
                    EndIndex=_Source.indexOf(_EndTag,StartIndex+LengthOfStartTag);
                    if (EndIndex>0) {
                        ListOfTags.add(_Source.substring(StartIndex+ LengthOfStartTag,EndIndex));
                    }
                }
                else {EndIndex=0;}
                Idx=Idx+EndIndex+LengthOfEndTag;
            } catch (Exception ex) {
                Logger.log("error in FindTags" + ex.toString(),true);
                break;
            }
        }
            return ListOfTags;
    }
    /**
     * Splits at most at the first two delimiters. Example: "A[<$>]HFB[<$>]HFC" gives
     * ["A","B","C"], "A[<$>]HFB" gives ["A","B"], and text with no delimiter gives one element
     * holding the whole text. Any third delimiter stays inside the last part.
     */
    private List<String> FindHFTags(String _Source,String _Delimeter) {
        int LengthOfDelimeter = _Delimeter.length();
        int LengthOfSource = _Source.length();
        List<String> ListOfTags = new ArrayList<>();
        try {
            int FirstOccurenceDelimeter = _Source.indexOf(_Delimeter);
            if (FirstOccurenceDelimeter>0) {
                ListOfTags.add(_Source.substring(0,FirstOccurenceDelimeter));
                int SecondOccurenceDelimeter=_Source.indexOf(_Delimeter,FirstOccurenceDelimeter+LengthOfDelimeter);
                if (SecondOccurenceDelimeter>0) {
                    ListOfTags.add(_Source.substring(FirstOccurenceDelimeter+LengthOfDelimeter,SecondOccurenceDelimeter));
                    ListOfTags.add(_Source.substring(SecondOccurenceDelimeter+LengthOfDelimeter,LengthOfSource));
                } else {
                    ListOfTags.add(_Source.substring(FirstOccurenceDelimeter+LengthOfDelimeter,LengthOfSource));
                }
            }
            else if (FirstOccurenceDelimeter<0){
                ListOfTags.add(_Source.substring(0,LengthOfSource));
            }
            else {
                ListOfTags.add(_Source.substring(FirstOccurenceDelimeter+LengthOfDelimeter,LengthOfSource));
            }
        } catch (Exception ex) {
            Logger.log("error in FindTags" + ex.toString(),true);
        }
        return ListOfTags;
    }
    /**
     * Fills all four section keys on success. CreateTag and the row expanders depend on TagBody,
     * TagHeader, TagFooter and TagNotFound being present.
     */
    private void PrepareHeaderFooterTemplate(String _Source) {
        try {
            HeaderFooterBodyTemplate.clear();
            List<String> ListOfTags;

            //Find the <NOTFOUND> section and remove it from the content
            String Source = _Source;
            // The search runs on an uppercased copy, so <notfound> in any letter case is found,
            // and the indexes still apply to the original string because only letter case changes.
            int NotFountStart = Source.toUpperCase().indexOf("<"+TagNotFound+">");
            if (NotFountStart < 0) {
                NotFountStart = 0;
            }
            int NotFountEnd = Source.toUpperCase().indexOf("</"+TagNotFound+">",NotFountStart);
            if (NotFountStart > 0 && NotFountEnd > NotFountStart) {
                // The not-found section is everything from <NOTFOUND> to the end of the template
                // with both tags removed. The template is then cut at that point, so text after
                // </NOTFOUND> also ends up in the not-found section.
                String NotFountTemplate = Source.substring(NotFountStart);
                NotFountTemplate = NotFountTemplate.replaceAll("(?i)<"+TagNotFound+">","");
                NotFountTemplate = NotFountTemplate.replaceAll("(?i)</"+TagNotFound+">","");
                Source = Source.substring(0,NotFountStart);
                HeaderFooterBodyTemplate.put(TagNotFound,NotFountTemplate);
            }
            else {
                // The fallback text still contains literal NOTFOUND tags, and these appear in the
                // page output as they are.
                HeaderFooterBodyTemplate.put(TagNotFound,"No Content Found. <"+TagNotFound+">No Not Found Content Given</"+TagNotFound+">");
            }


            ListOfTags=FindHFTags(Source, TagHFDelimeter);
            // One part means the whole template is the row body. Two parts give header and body,
            // and three give header, body and footer.
            if (ListOfTags.size()==1) {
                HeaderFooterBodyTemplate.put(TagHeader,"");
                HeaderFooterBodyTemplate.put(TagBody,ListOfTags.get(0));
                HeaderFooterBodyTemplate.put(TagFooter,"");
            }
            else if (ListOfTags.size()==2) {
                HeaderFooterBodyTemplate.put(TagHeader,ListOfTags.get(0));
                HeaderFooterBodyTemplate.put(TagBody,ListOfTags.get(1));
                HeaderFooterBodyTemplate.put(TagFooter,"");
            }
            else if (ListOfTags.size()==3) {
                HeaderFooterBodyTemplate.put(TagHeader,ListOfTags.get(0));
                HeaderFooterBodyTemplate.put(TagBody,ListOfTags.get(1));
                HeaderFooterBodyTemplate.put(TagFooter,ListOfTags.get(2));
            } else {
                HeaderFooterBodyTemplate.put(TagHeader,"Error in Number of HF Tags");
                HeaderFooterBodyTemplate.put(TagBody,"Error in Number of HF Tags");
                HeaderFooterBodyTemplate.put(TagFooter,"Error in Number of HF Tags");
            }

        }
        catch(Exception ex) {
            Logger.log("error in PrepareHeaderFooterTemplate" + ex.toString(),true);
        }
    }
    /**
     * Example: "TIMETABLE=Y&CLASS=5A" gives {TIMETABLE:"Y", CLASS:"5A"}. Keys are uppercased and
     * values keep their case. A bare "FLAG" maps to "", and in "K=a=b" only "a" is kept. A string
     * with no "=" at index 1 or later leaves the map empty.
     */
    private void PrepareParameters(String _QueryString) {
        try {
            Parameters.clear();
            if (_QueryString==null) {return;}
            if (_QueryString.length()<1) {return;}
            if (_QueryString.indexOf("=")<1) {return;}
            String[] QueryArr =_QueryString.split("&");
            for (String keyvalue:QueryArr) {
                String[] keyvaluepair=keyvalue.split("=");
                if (keyvaluepair.length==1) { String Key=keyvaluepair[0].toUpperCase(); Parameters.put(Key,"");}
                else if (keyvaluepair.length>1) { String Key=keyvaluepair[0].toUpperCase(); String Value=keyvaluepair[1]; Parameters.put(Key,Value);}
            }
        } catch (Exception ex){
            Logger.log("error in PrepareParemeter [ykodemini]" + ex.toString(),true);
        }
    }

    /**
     * Keys are stored uppercased, so the lookup name must be uppercase. An absent key returns
     * null, while a null name throws inside Hashtable.get and falls through to return "".
     */
    private String GetParameter(String _ParameterName) {
        try {
          return Parameters.get(_ParameterName);
        } catch (Exception ex){
            Logger.log("error in GetPrameter [ykodemini]" + ex.toString(),true);
        }
        return "";
    }
}
